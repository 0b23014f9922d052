package au.gov.sa.addinsight;

import au.gov.sa.addinsight.settings.setting.Setting;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test runs in a fresh app process, as on a device: before the Application is created, the
 * app's settings go back to their defaults (unloaded) and the process-wide singletons that hold
 * receivers and callbacks of earlier tests are forgotten. Robolectric keeps static state between
 * tests otherwise.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onSetupApplicationState() {
        try {
            for (String group : new String[]{"GlobalSettings", "AppSettings", "DebugAppSettings"}) {
                for (Field field : Class.forName("au.gov.sa.addinsight.settings." + group).getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.getName().equals("hasLoaded")) {
                        field.set(null, false);
                    } else if (field.get(null) instanceof Setting) {
                        Setting setting = (Setting) field.get(null);
                        Field value = Setting.class.getDeclaredField("value");
                        value.setAccessible(true);
                        if (setting.DEFAULT instanceof Map) {
                            ((Map) setting.DEFAULT).clear();
                        }
                        value.set(setting, setting.DEFAULT);
                    }
                }
            }
            forget("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance");
            Field callbacks = Class.forName("au.gov.sa.addinsight.utils.PermissionsUtils").getDeclaredField("sCallbacks");
            callbacks.setAccessible(true);
            ((List<?>) callbacks.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(String type, String field) throws ReflectiveOperationException {
        Field instance = Class.forName(type).getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
