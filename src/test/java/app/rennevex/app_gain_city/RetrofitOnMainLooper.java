package app.rennevex.app_gain_city;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Retrofit 2.9 picks its platform once, by java.vm.name ("Dalvik" on a device). Under the test JVM it runs
 * callbacks on OkHttp's threads, where the app's toasts and fragment changes fail. This puts Retrofit's Android
 * platform in place, so callbacks arrive on the main looper as on a device, whatever test ran first.
 */
public class RetrofitOnMainLooper {
    public static void install() throws Exception {
        Field platform = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM");
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObjectVolatile(unsafe.staticFieldBase(platform), unsafe.staticFieldOffset(platform),
                android.newInstance());
    }
}
