/*
 * Reconnects to the last server saved in settings through one lazily created shared instance.
 * tryConnect makes that server current in ServerManager, switches ServerManager to silent mode and
 * starts a timer thread. If the timer outlives the given time, it stops the attempt on the UI
 * thread and tells the delegate that it failed. stopAutoconnect ends the timer and silent mode,
 * and a later tryConnect can only start once it has run.
 */
package com.zenmevel.bandinabox.core.srv;

import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.SettingsManager;
import com.zenmevel.bandinabox.core.util.BBServer;
import com.zenmevel.bandinabox.ui.MainActivity;

/*
 * Автоматическое подключение к последнему подключенному серверу (содержится в настройках)
 */
public class ServerAutoconnector {

    private static ServerAutoconnector serverAutoconnector = null;

    private IServerAutoconnector delegate;
    private TimerThread timer = null;
    private boolean isStarted = false;

    private ServerAutoconnector()
    {

    }

    public static ServerAutoconnector getAutoConnector()
    {
        if (serverAutoconnector == null)
        {
            serverAutoconnector = new ServerAutoconnector();
        }
        return serverAutoconnector;
    }

    public void setIServerAutoconnector(IServerAutoconnector delegate)
    {
        this.delegate = delegate;
    }

    public void tryConnect(final int msec){
        // Ignored while an attempt is running or once the activity reports a connection.
        if (isStarted || MainActivity.getActivity().isConnected())
            return;

        BBServer lastServer = SettingsManager.getSingleton().getLastServer();
        // With no saved server nothing starts and the failure is reported at once.
        if (lastServer == null){
            stopAutoconnect();
            notifyDelegate();
            return;
        }

        isStarted = true;

        if(delegate != null)
            delegate.startingAutoconnect();

        ServerManager.getSingleton().setCurrentServer(lastServer);

        ServerManager.IS_SILENT = true;

        timer = new TimerThread(msec);
        timer.start();
    }

    private void notifyDelegate() {
        if(delegate != null)
            delegate.autoConnectFailed();
    }

    public void stopAutoconnect()
    {
        if(isStarted)
        {
            Thread tempThread = timer;
            // Clearing timer before the interrupt is what ends the run loop; the interrupt only
            // cuts the current sleep short.
            timer = null;
            tempThread.interrupt();
            isStarted = false;

            ServerManager.IS_SILENT = false;
        }
    }

    private class TimerThread extends Thread {

        private final int SLEEP_TIME = 10; // in msec
        private int maxMsec;
        private int spendTime;

        public TimerThread(final int msec){
            super();
            super.setName("Autoconnect timer thread");

            spendTime = 0;

            maxMsec = msec;
        }

        @Override
        public void run() {
            while (timer != null){
                try {
                    sleep(SLEEP_TIME);
                    // Only completed sleeps count, so with msec 5000 the timeout fires after 501
                    // sleeps, when spendTime reaches 5010.
                    spendTime += SLEEP_TIME;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(spendTime > maxMsec){
                    MainActivity.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            stopAutoconnect();
                            notifyDelegate();
                        }

                    });

                    // The loop must end here because timer stays set until the posted runnable has
                    // run.
                    break;
                }
            }
        }

    }

}
