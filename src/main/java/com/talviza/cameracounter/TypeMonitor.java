/*
 * Merges the inputs of several remote I/O connections into one bitmap of overall inputs and
 * derives a selected type from it. Exactly one set input selects that input's overall number, none
 * gives 0, and more than one gives -1. init() reads per-host settings from Config and starts one
 * JniorConnection per configured host, with this object as its listener. On connect and on each
 * monitor message, determineSelectedType rewrites that host's slice of the bitmap. It then stores
 * the result in CurrentSelectedType, notifies the TypeChangedListener and posts a current-state
 * message.
 */
package com.talviza.cameracounter;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.messagepump.MessagePumpEngine;
import com.lanlarex.common.system.Application;
import com.talviza.cameracounter.messagehandlers.CurrentStateMessage;

import java.util.Date;
import java.util.EventObject;

public class TypeMonitor implements JniorConnectionListener {
    private final Logger _log = BakFileLog.getLogger(Application.getAppName() + "_typemonitor.log");

    private TypeChangedListener _typeChangedListener;

    /**
     * StartingInput is the overall number of this host's first type input, TypeStartingInput is
     * the host's own first channel (1-based), and ChannelMask marks the configured channels in the
     * host's numbering.
     */
    class TypeHostInfo {
        public int ChannelMask;
        public int StartingInput;
        public int TypeStartingInput;
        public int TypeInputCount;
    }

    private JniorConnection[] _jniorConnections;
    private TypeHostInfo[] _typeHostInfo;
    /**
     * Bit k is overall input k+1 across all hosts; it is changed only inside the synchronized
     * determineSelectedType.
     */
    private long _inputStates = 0;
    /**
     * Holds -1 until the first computation, the same value that means more than one input is set.
     */
    public static int CurrentSelectedType = -1;

    void init() {
        int typeHostCount = Config.getTypeHostCount();
        System.out.println("typeHostCount: " + typeHostCount);

        _jniorConnections = new JniorConnection[typeHostCount];
        _typeHostInfo = new TypeHostInfo[typeHostCount];
        // Overall numbering starts at 1 and advances by each configured host's count; for example,
        // counts 4 and 6 place the hosts at 1 and 5. Hosts with a null address are skipped, take
        // no numbers, and leave null slots in both arrays.
        int startingInput = 1;
        for( int i = 0; i < typeHostCount; i++ ) {
            String typeHostIpAddress = Config.getTypeHostIpAddress(i);
            if( null != typeHostIpAddress ) {
                _typeHostInfo[i] = new TypeHostInfo();
                _typeHostInfo[i].StartingInput = startingInput;
                _typeHostInfo[i].TypeStartingInput = Config.getTypeStartingInput(i);
                _typeHostInfo[i].TypeInputCount = Config.getTypeInputCount(i);

                // A count of 4 gives 0xFFF >> 8 = 0xF, which starting input 3 shifts to 0x3C,
                // inputs 3 to 6.
                int endingInput = _typeHostInfo[i].TypeInputCount + _typeHostInfo[i].TypeStartingInput - 1;
                int channelMask = 0xFFF;
                // The base mask holds 12 bits, so a host can contribute at most 12 channels.
                channelMask >>= (12 - _typeHostInfo[i].TypeInputCount);
                channelMask <<= (_typeHostInfo[i].TypeStartingInput - 1);
                _typeHostInfo[i].ChannelMask = channelMask;

                _log.info(String.format("overall input %d will be assigned from %s on inputs from %d to %d.  mask is %x",
                        _typeHostInfo[i].StartingInput,
                        typeHostIpAddress,
                        _typeHostInfo[i].TypeStartingInput,
                        endingInput,
                        _typeHostInfo[i].ChannelMask));

                // Created without an address; the address arrives through connectionAttempt on the
                // thread's first pass.
                _jniorConnections[i] = new JniorConnection();
                _jniorConnections[i].setName("typemonitor_" + (i + 1));
                _jniorConnections[i].setLog(BakFileLog.getLogger(Application.getAppName() + "_" + _jniorConnections[i].getName() + ".log"));
                // Registered before start() so the first connection-attempt callback reaches this
                // object.
                _jniorConnections[i].addConnectionListener(this);
                _jniorConnections[i].start();

                startingInput += _typeHostInfo[i].TypeInputCount;
            }
        }
    }

    void setTypeChangedListener(TypeChangedListener listener) {
        _typeChangedListener = listener;
    }

    /**
     * Runs on the connection's thread before each attempt; Config is read again by index every
     * time, and the port is always set to 9200.
     */
    public void connectionAttempt(EventObject evt) {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        int jniorConnectionIndex = getIndexForConnection(jniorConnection);
        System.out.println("jniorConnection: " + jniorConnection + ", index: " + jniorConnectionIndex );
        if( -1 != jniorConnectionIndex ) {
            if( _jniorConnections[jniorConnectionIndex] == jniorConnection ) {
                _jniorConnections[jniorConnectionIndex].setIpAddress(Config.getTypeHostIpAddress(jniorConnectionIndex ));
                _jniorConnections[jniorConnectionIndex].setPort(9200);
            }
        }
    }

    /**
     * Matches by object identity, so only connections created in init() are found.
     */
    private int getIndexForConnection(JniorConnection jniorConnection) {
        for( int i = 0; i <  _jniorConnections.length; i++ ) {
            System.out.println("jniorConnection[" + i + "]: " + _jniorConnections[i] + ", jniorConnection: " + jniorConnection );
            if( _jniorConnections[i] == jniorConnection ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recomputes with whatever input states the connection last stored, which are zero before its
     * first monitor message.
     */
    public void connectionEstablished(EventObject evt) {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        _log.info(String.format("%s connected", jniorConnection.getName()));
        determineSelectedType(jniorConnection);
    }

    /**
     * A lost host is only logged; its bits stay in the combined map until it reports again.
     */
    public void connectionLost(EventObject evt) {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        _log.warn(String.format("%s disconnected", jniorConnection.getName()));
    }

    public void monitorReceived(EventObject evt) {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        _log.info(String.format("%s monitor received, time: %s, inputs: %d, outputs: %d",
                    jniorConnection.getName(), new Date(jniorConnection.getTime()).toString(),
                    jniorConnection.getInputStates(),
                    jniorConnection.getOutputStates()));
        determineSelectedType(jniorConnection);
    }

    /**
     * Clears this host's bits in the combined map, writes its inputs at their overall positions,
     * then selects a type only if exactly one bit is set. Each connection's thread calls it, so
     * one runs at a time and no host's update of the combined map is lost.
     */
    private synchronized void determineSelectedType(JniorConnection jniorConnection) {
        // Any exception is logged here and not passed back to the connection thread.
        try
        {
            int jniorConnectionIndex = getIndexForConnection(jniorConnection);
            System.out.println("jniorConnection: " + jniorConnection + ", index: " + jniorConnectionIndex );
            if( -1 != jniorConnectionIndex ) {
                TypeHostInfo typeHostInfo = _typeHostInfo[jniorConnectionIndex];
                int endingInput = typeHostInfo.TypeInputCount + typeHostInfo.TypeStartingInput - 1;
                long inputStates = jniorConnection.getInputStates();
                // apply channel mask to discard inactive channels
                inputStates &= typeHostInfo.ChannelMask;
                _log.info("Input states for " + jniorConnection.getIPAddress() + ": " + inputStates );

                _log.info(String.format("overall input %d will be assigned from %s on inputs from %d to %d",
                        _typeHostInfo[jniorConnectionIndex].StartingInput,
                        jniorConnection.getIPAddress(),
                        typeHostInfo.TypeStartingInput,
                        endingInput));

                long mask = 0L;
                // Moves the mask from host numbering to overall numbering. Example:
                // TypeStartingInput 3 and count 4 give 0x3C; with StartingInput 5 it shifts left
                // by 2 to 0xF0, which is overall inputs 5 to 8.
                if( typeHostInfo.StartingInput >= typeHostInfo.TypeStartingInput ) {
                    mask = (long)typeHostInfo.ChannelMask << (typeHostInfo.StartingInput - typeHostInfo.TypeStartingInput);
                } else {
                    mask = typeHostInfo.ChannelMask >> (typeHostInfo.TypeStartingInput - typeHostInfo.StartingInput);
                }
                _log.info(String.format("mask: 0x%x", mask));
                // XOR with all ones inverts the mask, so the AND below clears only this host's
                // slice.
                mask = 0xFFFFFFFFFFFFFFFFL ^ mask;
                _log.info(String.format("inverted mask: 0x%x", mask));

                long adjustedInputStates = 0L;
                if( typeHostInfo.StartingInput >= typeHostInfo.TypeStartingInput ) {
                    // Applies the same shift to the masked states so they land on the host's
                    // overall positions.
                    adjustedInputStates = inputStates << (typeHostInfo.StartingInput - typeHostInfo.TypeStartingInput);
                } else {
                    adjustedInputStates = inputStates >> (typeHostInfo.TypeStartingInput - typeHostInfo.StartingInput);
                }
                _log.info(String.format("adjustedInputStates: 0x%x", adjustedInputStates));

                _inputStates &= mask; // clear assigned channels
                _log.info(String.format("_inputStates: 0x%16x",_inputStates));
                _inputStates |= adjustedInputStates; // assign new values
                _log.info(String.format("_inputStates: 0x%16x",_inputStates));

                int currentSelectedType = 0;

                // We need to determine if only a single bit is set.  To do this, we'll
                // scan the bits from lsb to msb.  As soon as we get one set we make sure all
                // subsequent bits are not set.
                inputStates = _inputStates;
                int inputChannel = 1;
                // Example: 0x8 shifts three times and ends as 1 with inputChannel 4, giving type
                // 4. With 0xA, bit 0 is set after one shift but 0x5 is not 1, giving -1.
                while( 0L != inputStates ) {
                    if( 1L == (inputStates & 1L) ) {
                        if( 1L != inputStates ) {
                            // we found one, but it wasn't the last.  Fail with multiple selections
                            currentSelectedType = -1;
                            break;
                        } else {
                            // we found one and it was the last one - success
                            currentSelectedType = inputChannel;
                            break;
                        }
                    }
                    inputChannel++;
                    inputStates >>= 1;
                } // while

                // Stored and sent to the listener on every call, even when the value has not
                // changed; the listener runs while this object's lock is held.
                CurrentSelectedType = currentSelectedType;
                if( null != _typeChangedListener ) {
                    _typeChangedListener.onTypeChanged(CurrentSelectedType);
                }
                // Failures in building or posting the message are caught as Throwable, so they
                // cannot undo the result already stored above.
                try {
                    CurrentStateMessage currentStateMessage = new CurrentStateMessage();
                    MessagePumpEngine.postMessage(currentStateMessage.build());
                } catch(Throwable ex ) {
                    AppLog.error("error updating current selected type", ex );
                }
            }
        } catch(Exception ex) {
            _log.error("error determining destination tank", ex );
        }
    }
}
