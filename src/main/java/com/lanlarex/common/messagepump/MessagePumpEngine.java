/*
 * Bridges the platform MessagePump to in-process listeners using two daemon threads that start
 * creates once. The pump thread opens the pump, takes each system message, posts it back to the
 * pump and queues it in a BlockingQueue. The notifier thread takes messages off that queue, logs
 * their type name and hands each one to every registered listener. postMessage works only after
 * the pump thread has opened the pump, so it can fail right after start returns.
 */
package com.lanlarex.common.messagepump;

import com.lanlarex.common.datastructures.BlockingQueue;
import com.lanlarex.common.logging.Logger;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.io.IOException;
import java.util.ArrayList;

public class MessagePumpEngine
{
	private static final MessagePump MESSAGE_PUMP = new MessagePump();
	private static final BlockingQueue<SystemMsg> BLOCKING_QUEUE = new BlockingQueue<SystemMsg>();
	private static final ArrayList<MessagePumpListener> LISTENERS = new ArrayList<>();
	private static Logger _log = null;
	private static Thread _messagePumpThread;
	private static Thread _messageNotifierThread;
	private static boolean _opened = false;
	
	private MessagePumpEngine()
	{
		BLOCKING_QUEUE.setName(getClass().getName());
	}
	
	public static void addListener(MessagePumpListener listener)
	{
		synchronized(LISTENERS)
		{
			LISTENERS.add(listener);
		}
	}
	
	public static void setLog(Logger log)
	{
		_log = log;
	}
	
	public static void start()
	{
		// The lock on MESSAGE_PUMP and the null checks make repeated start calls create each
		// thread only once.
		synchronized(MESSAGE_PUMP)
		{
			if (null == _messagePumpThread)
			{
				_messagePumpThread = new Thread(new Runnable()
				{				
					@Override
					public void run()
					{
						if (null != _log)
						{
							_log.info("open the message pump and start monitoring.\r\n");
						}
							
						MESSAGE_PUMP.open();
						
						// Set only after open, so postMessage rejects messages until the pump is
						// ready.
						_opened = true;
						
						while (true)
						{
							// re-post each message so other pump clients still receive it
							SystemMsg systemMsg = MESSAGE_PUMP.getMessage();
							MESSAGE_PUMP.postMessage(systemMsg);
							
							try
							{
								// The queue holds at most 127 messages. If the notifier falls
								// behind, the oldest is dropped rather than blocking this thread.
								BLOCKING_QUEUE.put(systemMsg);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				});
				
				_messagePumpThread.setName(MessagePumpEngine.class.getName() + ":queue");
				_messagePumpThread.setDaemon(true);
				_messagePumpThread.start();	
			}
			
			if (null == _messageNotifierThread)
			{
				_messageNotifierThread = new Thread(new Runnable()
				{				
					@Override
					public void run()
					{
						while (true) try
						{
							SystemMsg systemMsg = BLOCKING_QUEUE.get();
							
							try
							{
								String messageName = SystemMsgTypes.getMessageNameByType(systemMsg.type);

								if (null != _log)
								{
									String s = String.format("(%d) %s", systemMsg.type, messageName);
									_log.info(s);
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							
							// Listeners are called while the list lock is held, so addListener
							// waits until a dispatch finishes. Each listener's exception is caught
							// so the rest still run.
							synchronized(LISTENERS)
							{
								for (MessagePumpListener listener : LISTENERS)
								{
									try
									{
										listener.messageReceived(systemMsg);
									}
									catch(Throwable ex)
									{
										ex.printStackTrace();
									}
								}
							}
							
							// give other threads a chance to run
							Thread.sleep(1);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});		
				
				_messageNotifierThread.setName(MessagePumpEngine.class.getName() + ":notifier");
				_messageNotifierThread.setDaemon(true);
				_messageNotifierThread.start();
			}
		}
	}
	
	public static void postMessage(SystemMsg msg) throws IOException
	{
		if (!_opened)
		{
			throw new IOException("Message Pump not opened");
		}
		
		MESSAGE_PUMP.postMessage(msg);
	}
}
