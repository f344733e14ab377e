/*
 * Carries a socket channel wrapper, a request kind (REGISTER or CHANGEOPS) and an ops value in
 * public fields set by the constructor.
 */
package com.telrinia.utils.nio;

public class ChangeRequest {
    public static final int REGISTER = 1;
    public static final int CHANGEOPS = 2;

    public NioSocketChannelWrapper wrapper;
    public int type;
    public int ops;

    public ChangeRequest(NioSocketChannelWrapper wrapper, int type, int ops) {
        this.wrapper = wrapper;
        this.type = type;
        this.ops = ops;
    }
}
