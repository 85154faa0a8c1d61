/*
 * Callback for code that receives application messages as Json objects.
 */
package com.lanlarex.common.messagepump;

import java.util.Json;

public interface MessagePumpAppMessageListener {

	void applicationMessageReceived(Json message);
}
