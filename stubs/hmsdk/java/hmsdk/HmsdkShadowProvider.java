// Stand-in plumbing for libhmsdk under Robolectric: Robolectric calls the reset of every
// ShadowProvider (found through META-INF/services) after each test, but not the @Resetter of a
// shadow named only in robolectric.properties; this provider makes ShadowHMJniInterface's
// @Resetter run, so each test starts from world.json again.
package hmsdk;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class HmsdkShadowProvider implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		ShadowHMJniInterface.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.<Map.Entry<String, String>>singletonList(new AbstractMap.SimpleImmutableEntry<String, String>(
				"com.syrovan.api.HMJniInterface", ShadowHMJniInterface.class.getName()));
	}
}
