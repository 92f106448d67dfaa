package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's side of a screen test: it runs the services a screen binds or starts, as the
 * system would, and opens the screen from the launcher, as a user would.
 */
class ScreenHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    // A service the screens bind: created once, its binder handed out for the screens' intent.
    Service bindable(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.get().onBind(intent));
        return service.get();
    }

    // Taps the screen's entry on the launcher and starts the screen it asks for.
    ActivityController<? extends Activity> open(String screen) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Starts the services that were asked for, one instance a class, and lets the main looper
    // run until the condition holds.
    void run(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
                                intent).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            idle(10);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
