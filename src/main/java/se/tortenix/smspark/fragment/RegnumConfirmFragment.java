package se.tortenix.smspark.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.d_2;

import se.tortenix.smspark.R;

public class RegnumConfirmFragment extends androidx.fragment.app.c_2 {

    /**
     * Both regnums go into the argument bundle under the keys that X1 reads back. Renaming a key
     * on only one side loses that value in the dialog.
     */
    public static RegnumConfirmFragment newInstance(String newRegnum, String oldRegnum) {
        RegnumConfirmFragment f = new RegnumConfirmFragment();

        Bundle args = new Bundle();
        args.putString("confirmed_regnum", newRegnum);
        args.putString("old_regnum", oldRegnum);
        f.E1(args);

        return f;
    }

    @Override
    public Dialog X1(Bundle savedInstanceState) {
        View contentView = x().getLayoutInflater().inflate(R.layout.dialog_confirm_regnum, null);

        ((TextView)contentView.findViewById(R.id.text_new_regnum)).setText(E().getString("confirmed_regnum"));

        ((TextView)contentView.findViewById(R.id.text_old_regnum))
                .setText(U().getString(R.string.x_is_now_invalid, E().getString("old_regnum")));
        // The layout's frequency_info block is never shown in this dialog.
        contentView.findViewById(R.id.frequency_info).setVisibility(View.GONE);

        d_2.a_2 builder = new d_2.a_2(x());
        builder.r(R.string.new_regnumber_title);
        builder.t(contentView);
        builder.o(R.string.ok, null);

        return builder.a();
    }

}
