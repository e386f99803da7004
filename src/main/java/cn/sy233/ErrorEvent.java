/*
 * Holds one queued error report; only its time and message are uploaded.
 */
package cn.sy233;

public class ErrorEvent {
    public long id;
    public int state = 0;
    public long time;
    public String errorMsg;
    public int errorCode;
}
