package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.intents.ConfigHolder;
import app.intents.SdkStarter;
import app.intents.StatsDatabase;
import app.intents.StatsEventStore;
import core.SearchController;
import core.TimeProvider;

import com.ralmera.RalmeRaEventsManager;
import com.ralmera.permissions.RalmeRaPermissionHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.SdkServer;

/**
 * Does the host's part for the tests and the start: what Android does around the app.
 */
public final class Host {

    private static final Class<?>[] PROCESS_STATE = {ConfigHolder.class, StatsDatabase.class, StatsEventStore.class,
            SdkStarter.class, SearchController.class, RalmeRaEventsManager.class, RalmeRaPermissionHandler.class};

    private Host() {
    }

    /**
     * Clears what the SDK keeps for the life of its process, as a new process has it. Robolectric keeps
     * static fields from one test to the next.
     */
    public static void newProcess() throws IllegalAccessException {
        for (Class<?> type : PROCESS_STATE) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        }
        TimeProvider.setCallTime(-1);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Delivers broadcasts and posts, and runs every service the app asks to start, until nothing is left.
     */
    public static void run() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = application.getNextStartedService();
            if (service == null) {
                return;
            }
            runService(service);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws ClassNotFoundException {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Starts the server stand-in on a free port and points the SDK's and the stats server settings at it.
     */
    public static SdkServer server() throws IOException {
        SdkServer server = new SdkServer(0);
        app().getSharedPreferences("ralmera", 0).edit()
                .putString("serverUrl", server.getAddress() + "/sdk")
                .putString("statsServerUrl", server.getAddress() + "/stats")
                .commit();
        return server;
    }

    /**
     * The first view of the type under the given one, with the given text unless that is null.
     */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
