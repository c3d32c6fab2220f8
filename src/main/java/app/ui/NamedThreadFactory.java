package app.ui;

import java.util.concurrent.ThreadFactory;

/**
 * Each variant gives a fixed thread name, so all threads from one factory share that name. Every
 * thread is a daemon and does not keep the JVM from exiting.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int variant;

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.variant) {
        case 0:
            Thread probeThread = new Thread(runnable, "api-probe");
            probeThread.setDaemon(true);
            return probeThread;
        case 1:
            Thread deadlineThread = new Thread(runnable, "api-deadline");
            deadlineThread.setDaemon(true);
            return deadlineThread;
        case 2:
            Thread directoryThread = new Thread(runnable, "api-directory");
            directoryThread.setDaemon(true);
            return directoryThread;
        case 3:
            Thread qrThread = new Thread(runnable, "qr-decode");
            qrThread.setDaemon(true);
            return qrThread;
        case 4:
            Thread quickControlsThread = new Thread(runnable, "Tidewell quick controls");
            quickControlsThread.setDaemon(true);
            return quickControlsThread;
        // Any variant other than 0 to 4 gets "reliability". DeviceIdentity uses 5.
        default:
            Thread reliabilityThread = new Thread(runnable, "reliability");
            reliabilityThread.setDaemon(true);
            return reliabilityThread;
        }
    }

    public NamedThreadFactory(int variant) {
        this.variant = variant;
    }
}
