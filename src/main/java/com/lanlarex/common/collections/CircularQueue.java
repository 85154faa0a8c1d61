package com.lanlarex.common.collections;

import java.io.IOException;

/**
 * A fixed-capacity circular queue. When full, enqueuing drops the oldest item.
 * @param <E> the type of object contained by this queue
 */
public class CircularQueue<E>
{
    private final Object[] _items;
    private final int _capacity;
    private int _head = 0;   // index where the next item will be written.
    private int _tail = 0;   // index of the oldest item in the collection.
    
    /**
     * One slot always stays empty so that head == tail means empty. A queue built with capacity N
     * therefore holds at most N-1 items.
     */
    public CircularQueue(int capacity)
    {
        _capacity = capacity;
        _items = new Object[capacity];
    }
    
    /**
     * Full means one free slot is left. For example, with capacity 4, tail 0 and head 3; or, after
     * wrapping, head one slot behind tail.
     */
    public boolean isFull()
    {
        synchronized(_items)
        {
            if (_head > _tail)
            {
                return ((_head - _tail) == (_capacity - 1));
            }
            else
            {
                return (_tail == _head + 1);
            }
        }
    }
    
    public boolean isEmpty()
    {
        synchronized(_items)
        {
            return (_head == _tail);
        }
    }
    
    public int size()
    {
        synchronized(_items)
        {
            // After wrap-around, for example capacity 8, tail 6, head 2: 8 - 6 + 2 = 4 items.
            return ((_head >= _tail) ? (_head - _tail) : ((_capacity) - _tail + _head));
        }
    }
    
    public int capacity()
    {
        return _capacity;
    }

    public void enqueue(E object)
            throws IOException
    {
        synchronized(_items)
        {
            // When full, the oldest item is dropped to make room, so enqueue never fails for lack
            // of space. The nested lock on _items re-enters the same monitor.
            if (isFull())
            {
                dequeue();
            }

            _items[_head++] = object;
            if (_head >= _capacity)
            {
                _head = 0;
            }
        }
    }
    
    public E dequeue()
            throws IOException
    {
        // The emptiness check and the take share one lock, so two callers cannot both take the
        // last item.
        synchronized(_items)
        {
            if (!isEmpty())
            {
                Object item = _items[_tail++];
                if (_tail >= _capacity)
                {
                    _tail = 0;
                }
                return (E) item;
            }
            else
            {
                throw new IOException("Queue is empty");
            }
        }
    }
    
    public E peek()
            throws IOException
    {
        synchronized(_items)
        {
            if (!isEmpty())
            {
                return (E) _items[_tail];
            }
            else
            {
                throw new IOException("Queue is empty");
            }
        }
    }
}
