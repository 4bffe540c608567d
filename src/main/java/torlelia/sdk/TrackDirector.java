/*
 * Moves tracked events off the caller's thread onto one dedicated handler thread, in two steps:
 * build the message, then send it. dispatch posts the first step, and handling it posts the second
 * to the same queue. Messages are therefore handled one at a time, in queue order.
 */
package torlelia.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.sender.EventSender;

import app.event.AdEvent;
import app.event.EventDefinition;
import app.event.EventMessageBuilder;

import app.util.CheckUtils;

public final class TrackDirector {
    private final Handler handler;

    private static class TrackHandler extends Handler {
        private final EventSender sender;

        public TrackHandler(Looper looper) {
            super(looper);
            this.sender = new EventSender(SdkGlobal.getInstance().getChannel().getSource());
        }

        // message 0 builds the event, message 1 sends the built event
        @Override
        public void handleMessage(Message msg) {
            // In step 1, msg.obj is whatever build returned, so it must convert through
            // AdEvent.fromObject and carry event info, or it is dropped.
            AdEvent event = AdEvent.fromObject(msg.obj);
            if (CheckUtils.isNull(event)) {
                return;
            }
            EventDefinition spec = event.getEventInfo();
            if (CheckUtils.isNull(spec)) {
                return;
            }
            if (msg.what == 0) {
                obtainMessage(1, new EventMessageBuilder(spec.getType()).build(event)).sendToTarget();
                return;
            }
            if (msg.what == 1 && CheckUtils.isNotNull(this.sender)) {
                this.sender.send(event);
            }
        }
    }

    public TrackDirector() {
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        HandlerThread thread = new HandlerThread("director_thread_track");
        thread.start();
        this.handler = new TrackHandler(thread.getLooper());
    }

    public void dispatch(AdEvent event) {
        if (CheckUtils.isNotNull(event)) {
            this.handler.obtainMessage(0, event).sendToTarget();
        }
    }
}
