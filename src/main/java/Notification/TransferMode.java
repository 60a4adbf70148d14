/*
 * How a notification is to be carried; posted under "transferMode".
 */
package Notification;

public enum TransferMode {
    NORMAL,
    PROTECTED
}
