package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.ArmFailSource;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tells why the panel refused an operation (arm, partial arm...): one line per reason, each with
 * the partitions that reported it, e.g. "Zone open Kitchen (Home, Garage)". Set the operation name
 * and the reasons before showing it. The open-zone, event-history and group variants use the same
 * layout with their own message and lines.
 */
public class DialogSystemReadyMoreInfo extends DialogFragment {

    protected String mSiteId;
    protected String mEventName;
    protected final ArrayList<String> mLines = new ArrayList<>();
    private List<MoreInfoData> mFailReasons;

    public DialogSystemReadyMoreInfo() {
    }

    public static DialogSystemReadyMoreInfo newINSTANCE(String siteId) {
        DialogSystemReadyMoreInfo dialog = new DialogSystemReadyMoreInfo();
        dialog.mSiteId = siteId;
        return dialog;
    }

    /**
     * The operation that failed, as the user knows it ("Arm", "Partial"...). It goes in the title.
     */
    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    public void setFailReasonData(List<MoreInfoData> failReasons) {
        mFailReasons = failReasons;
    }

    /**
     * The text above the list.
     */
    protected String getMessage() {
        return getString(R.string.system_not_ready_reasons);
    }

    /**
     * The list lines, built when the view is created.
     */
    protected void buildLines() {
        mLines.clear();
        if (mFailReasons == null) {
            return;
        }
        for (MoreInfoData data : mFailReasons) {
            if (data == null) {
                continue;
            }
            Map<String, String> reasons = data.getReasons();
            if (reasons == null || reasons.isEmpty()) {
                // A source without reason codes, e.g. the EL "not ready" entry.
                mLines.add(data.getSource() == ArmFailSource.NotReady ? getString(R.string.system_not_ready_title) : String.valueOf(data.getSource()));
                continue;
            }
            for (Map.Entry<String, String> reason : reasons.entrySet()) {
                String partitions = reason.getValue();
                mLines.add(partitions == null || partitions.isEmpty() ? reason.getKey() : reason.getKey() + " (" + partitions + ")");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_system_ready_more_info, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogSystemReady);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogSystemReady);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogSystemReady);
        ListView listView = (ListView) view.findViewById(R.id.listViewDialogSystemReady);
        Button buttonOk = (Button) view.findViewById(R.id.buttonOkDialogSystemReady);

        textViewTitle.setText(mEventName == null ? getString(R.string.system_not_ready_title) : getString(R.string.operation_failed, mEventName));
        textViewMessage.setText(getMessage());
        buildLines();
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, mLines));
        listView.setVisibility(mLines.isEmpty() ? View.GONE : View.VISIBLE);

        buttonX.setOnClickListener(v -> dismissAllowingStateLoss());
        buttonOk.setOnClickListener(v -> dismissAllowingStateLoss());

        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(requireActivity().getAssets()));
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleMainButton(buttonOk);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Same as show; it may run after the activity saved its state, so the dialog is then not
     * restored.
     */
    public void showFragment(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
