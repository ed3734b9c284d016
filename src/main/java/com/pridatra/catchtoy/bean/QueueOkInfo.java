/*
 * Serializable so that QueueDialogFragment can pass it through its arguments Bundle.
 */
package com.pridatra.catchtoy.bean;

import java.io.Serializable;

// The game socket's userWait message: the room and the player's place in its queue.
public class QueueOkInfo implements Serializable {
    public String roomId;
    public int position;
}
