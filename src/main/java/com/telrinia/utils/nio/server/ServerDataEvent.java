/*
 * Plain holder that pairs a server, a client channel and that channel's buffer wrapper, queued by
 * processData for the worker's run.
 */
package com.telrinia.utils.nio.server;

import com.telrinia.utils.nio.NioSocketChannelWrapper;

import java.nio.channels.SocketChannel;

class ServerDataEvent {
  public NioServer server;
  public NioSocketChannelWrapper wrapper;
  public SocketChannel s;

  public ServerDataEvent(NioServer server, SocketChannel s, NioSocketChannelWrapper data) {
    this.server = server;
    this.wrapper = data;
    this.s=s;
  }
}
