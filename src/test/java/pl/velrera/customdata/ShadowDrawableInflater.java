package pl.velrera.customdata;

import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test environment only: a drawable tag that names a class (the framework's progress spinner) is
 * loaded through the Resources' class loader, which appcompat 23 (TintResources) leaves at the
 * system one; under Robolectric that one holds the uninstrumented framework. Load it in the sandbox.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
        return Class.forName(className).asSubclass(Drawable.class).getConstructor().newInstance();
    }
}
