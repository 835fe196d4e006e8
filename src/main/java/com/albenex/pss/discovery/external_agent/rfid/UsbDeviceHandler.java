/*
 * Netty inbound handler for one USB reader channel. The first line received must name the device
 * type; it picks and builds the matching reader controller, and every later line is passed to that
 * controller. When the channel closes, the controller is told of the disconnect. Errors in the
 * pipeline are logged here.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import pss.io.netty.channel.Channel;
import pss.io.netty.channel.ChannelHandlerContext;
import pss.io.netty.channel.SimpleChannelInboundHandler;

public class UsbDeviceHandler extends SimpleChannelInboundHandler<String> {

    private static final Log LOG = Log.makeLog();

    private RfidReaderControllerListener listener;
    private ScheduledExecutorService executor;

    /**
     * Null until a line names a known device type; it is kept per handler, so one instance serves
     * one channel.
     */
    private RfidReaderController controller;

    private enum UsbDeviceType {

        UNKNOWN,
        RFID_TWN3,
        RFID_TWN4;

    }

    public UsbDeviceHandler(RfidReaderControllerListener listener, ScheduledExecutorService executor) {
        this.listener = listener;
        this.executor = executor;
    }

    private RfidReaderController getController(UsbDeviceType device, Channel channel) {
        switch (device) {
            case RFID_TWN3:
                return new TWN3RfidReaderController(listener, channel);
            case RFID_TWN4:
                return new TWN4RfidReaderController(listener, channel, executor);
            default:
                return null;
        }
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
        if (controller == null) {
            UsbDeviceType device;
            try {
                // valueOf needs an exact, case-sensitive match; "RFID_TWN4" selects TWN4, while
                // "rfid_twn4" throws and falls back to UNKNOWN.
                device = UsbDeviceType.valueOf(msg);
            } catch (IllegalArgumentException e) {
                device = null;
            }
            if (device == null) {
                device = UsbDeviceType.UNKNOWN;
            }
            // UNKNOWN gives a null controller, so the next line is again read as a device type
            // name.
            controller = getController(device, ctx.channel());
        } else {
            controller.messageReceived(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (controller != null) {
            // The controller is null when no known type ever arrived, and then there is nothing to
            // notify.
            controller.deviceDisconnected();
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs the error; the channel is neither closed here nor passed on.
        LOG.error(cause, "error in RFID device channel");
    }

}
