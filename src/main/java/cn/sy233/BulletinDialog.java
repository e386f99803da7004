/*
 * Shows one bulletin, with its title and content taken from a serialized BulletinModel in the
 * fragment arguments. Each time the view is created, the model's show count goes up by one and the
 * model is stored in CacheManager under the ARG_MODEL key. The close view dismisses the dialog.
 */
package cn.sy233;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sy233.sdk.usercenter.model.BulletinModel;

public class BulletinDialog extends BaseDialog implements View.OnClickListener {

    public static final String ARG_MODEL = "data1";

    private TextView contentView;
    private TextView titleView;

    public static BulletinDialog newInstance(BulletinModel model) {
        BulletinDialog fragment = new BulletinDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODEL, model);
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(ResourceUtils.getLayoutId(getActivity(), "sy233dialog_bulletin"), null);

        setupView(view);
        // The model may be null; the texts then stay as the layout defines them and nothing is
        // cached.
        BulletinModel model = (BulletinModel) getArguments().getSerializable(ARG_MODEL);
        bindModel(model);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void bindModel(BulletinModel model) {
        View closeBtn = findViewByName("sy233tv_close");
        // The close listener is attached even when the model is null, so the dialog can always be
        // closed.
        closeBtn.setOnClickListener(this);
        contentView = (TextView) findViewByName("sy233tv_content");
        titleView = (TextView) findViewByName("sy233tv_title");
        if (model != null) {
            titleView.setText(model.newsName);
            contentView.setText(model.newsContents);
            // The count rises on every view creation, including a recreation; the updated model
            // replaces the cache entry under "data1".
            model.showCount++;
            CacheManager.getInstance().put(ARG_MODEL, model);
        }
    }

    @Override
    public String getDialogName() {
        return "BulletinDialog";
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
