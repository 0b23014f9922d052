package au.gov.sa.addinsight;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.gov.sa.addinsight.activities.OnboardingActivity;
import au.gov.sa.addinsight.fragments.OnBoardingPermissionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsOnThePermissionsStep() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Addinsight);

        OnboardingActivity activity = Robolectric.setupActivity(OnboardingActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof OnBoardingPermissionsFragment);
    }
}
