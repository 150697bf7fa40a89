package licence;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the donate app's licence service, another app that can't be had here. It is a
 * licence server that always refuses: every message that has a replyTo is answered with a message
 * whose what is 0. Nothing in it grants a licence.
 */
public class RefusingLicenseService extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.replyTo == null) {
                return;
            }
            try {
                message.replyTo.send(Message.obtain(null, 0));
            } catch (RemoteException ignored) {
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
