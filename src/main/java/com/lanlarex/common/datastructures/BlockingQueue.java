/*
 * Wraps a CircularQueue so that consumers block until an item arrives. put wakes waiters with
 * notifyAll on the same queue object that get waits on. A full queue drops its oldest item instead
 * of blocking the producer.
 */
package com.lanlarex.common.datastructures;

import com.lanlarex.common.collections.CircularQueue;

import java.io.IOException;

public class BlockingQueue<E>
{    
    /**
     * CircularQueue keeps one slot free, so 128 slots hold at most 127 items.
     */
    private final CircularQueue<E> _queue = new CircularQueue<E>(128);
    private String _name = "BLOCKING QUEUE";
    
    public void setName(String name)
    {
        _name = name;
    }
    
    public void put(E object) throws Exception
    {      
        synchronized(_queue)
        {
            _queue.enqueue(object);
            _queue.notifyAll();
        }   
        
        // give waiting threads a chance to run
        Thread.sleep(1);
    }
    
    public E get() throws IOException
    {
        E o;
        
        synchronized(_queue)
        {
            // A loop rather than an if, because notifyAll wakes every waiter and another may take
            // the item first; an interrupt is swallowed and the wait resumes.
            while(0 == _queue.size())
            {
                try
                {
                    _queue.wait();                       
                }
                catch(InterruptedException ex)
                {
                    // continue in sync block loop
                }            
            }
            
            o = _queue.dequeue();
        }
        
        return o;
    }
    
    public int size()
    {
        return _queue.size();
    }
}
