package org.telegram.ui;

import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Base of the nearby screens: listens to the session while resumed and lets the session pause
 * the transport once no screen is left.
 */
public abstract class NearbyScreen extends BaseFragment implements NearbyMesh.Listener {
    protected final NearbySession session = NearbySession.get();

    @Override
    public void onResume() {
        super.onResume();
        session.attach(this);
    }

    @Override
    public void onPause() {
        session.detach(this);
        session.pauseScreen();
        super.onPause();
    }

    @Override
    public void onError(String code) {
        int text = NearbyConnectionUi.message(code == null ? "" : code);
        AndroidUtilities.runOnUIThread(() -> {
            if (getParentActivity() != null) {
                Toast.makeText(getParentActivity(), LocaleController.getString(text), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
