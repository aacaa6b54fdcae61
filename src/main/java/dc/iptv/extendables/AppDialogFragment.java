package dc.iptv.extendables;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dc.iptv.AppClass;

/**
 * A dialog that counts itself among the open dialogs of AppClass for as long as it exists.
 */
public class AppDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Counted in onCreate and uncounted in onDestroy, so each dialog adds one while it exists;
        // both calls need an attached activity.
        super.onCreate(savedInstanceState);
        ((AppClass) getActivity().getApplication()).registerDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppClass) getActivity().getApplication()).unRegisterDialog();
    }
}
