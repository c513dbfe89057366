/*
 * A dialog fragment that shows an icon, a title and an HTML body, all given as resource ids. Each
 * static factory passes its four ids to newInstance, which stores them in the fragment's argument
 * bundle. onCreateDialog hands off to createDialog, which reads the ids back, inflates and fills
 * the layout, and adds an OK button that dismisses the fragment. Keeping the ids in the arguments
 * rather than in fields lets the platform rebuild the dialog after it recreates the fragment.
 */
package ma.altaiir.ancani.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ma.altaiir.ancani.R;

public class InfoDialogFragment extends DialogFragment {

    /**
     * The platform recreates fragments through this public no-argument constructor, so all
     * settings have to travel in the arguments bundle.
     */
    public InfoDialogFragment() {
    }

    public static InfoDialogFragment newAboutInstance() {
        return newInstance(
                R.drawable.ic_menu_item_about,
                R.string.about_title,
                R.string.about_text,
                R.layout.dialog_layout);
    }

    public static InfoDialogFragment newIconsInstance() {
        return newInstance(
                R.drawable.ic_menu_item_icons,
                R.string.icons_title,
                R.string.icons_text,
                R.layout.dialog_layout);
    }

    /**
     * Stores the ids under the keys ICON, TITLE, TEXT and LAYOUT, which createDialog reads back.
     * The layout must contain views with the ids icon, title and web_view.
     */
    public static InfoDialogFragment newInstance(int icon, int title, int text, int layout) {
        // Create dialog instance
        InfoDialogFragment fragment = new InfoDialogFragment();
        // Setup arguments to pass to the dialog
        Bundle args = new Bundle();
        args.putInt("ICON", icon);
        args.putInt("TITLE", title);
        args.putInt("TEXT", text);
        args.putInt("LAYOUT", layout);
        fragment.setArguments(args);
        // Return the instance
        return fragment;
    }

    public static InfoDialogFragment newLicensesInstance() {
        return newInstance(
                R.drawable.ic_menu_item_licenses,
                R.string.licenses_title,
                R.string.licenses_text,
                R.layout.dialog_layout);
    }

    public static InfoDialogFragment newPermissionsInstance() {
        return newInstance(
                R.drawable.ic_menu_item_permissions,
                R.string.permissions_title,
                R.string.permissions_text,
                R.layout.dialog_layout);
    }

    /**
     * Reads the four ids that newInstance set, so the fragment must come from one of the
     * factories.
     */
    public AlertDialog createDialog(Bundle savedInstanceState) {
        // Process given arguments
        Bundle args = getArguments();
        int icon = args.getInt("ICON");
        int title = args.getInt("TITLE");
        int text = args.getInt("TEXT");
        int layout = args.getInt("LAYOUT");
        // Dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate the custom layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because AlertDialog supplies its own container once setView
        // is called.
        View view = inflater.inflate(layout, null);
        // Apply values
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((WebView) view.findViewById(R.id.web_view))
                .loadDataWithBaseURL(
                        null,
                        getResources().getString(text),
                        "text/html",
                        "UTF-8",
                        null
        );
        // Add custom layout to the Builder
        builder.setView(view);
        // Positive button
        builder.setPositiveButton(
                R.string.string_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dismiss();
                    }
                }
        );
        // Return the Dialog
        return (builder.create());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }


}
