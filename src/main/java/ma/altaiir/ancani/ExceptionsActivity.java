/*
 * Lets the user edit either the blacklist or the whitelist, chosen by the IS_BLACKLIST extra.
 * onCreate loads the entries list from the matching store, and onResume builds the contact
 * autocomplete and the list adapter over that same list. Adding and removing go through the
 * adapter, so they change the entries list. They also set the changed flag, and saveChanges then
 * calls the store's save() from the menu or from onPause. Each list item is held as "name%number",
 * and the name falls back to the number when no contact matches.
 */
package ma.altaiir.ancani;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ma.altaiir.ancani.tools.BlacklistStore;
import ma.altaiir.ancani.tools.ContactsLoadTask;
import ma.altaiir.ancani.tools.ExceptionAutoCompleteAdapter;
import ma.altaiir.ancani.tools.ExceptionListAdapter;
import ma.altaiir.ancani.tools.InterstitialAdManager;
import ma.altaiir.ancani.tools.PhoneNumberFormatter;
import ma.altaiir.ancani.tools.WhitelistStore;

public class ExceptionsActivity extends AppCompatActivity
{

	private AutoCompleteTextView autoCompleteInput;
	private ExceptionAutoCompleteAdapter autoCompleteAdapter;
	private ListView exceptionsListView;
	private ExceptionListAdapter listAdapter;
	private WhitelistStore whitelistStore;
	private BlacklistStore blacklistStore;

	private String selectedEntry;
	/**
	 * Shared by the adapter and the store; acRemove checks this list to confirm the selected entry
	 * is still present.
	 */
	ArrayList< String > entries;
	private InterstitialAdManager interstitialAd;

	private boolean isBlacklist;
	/**
	 * Set by any add or remove and cleared after a save, so that onPause writes only when
	 * something changed.
	 */
	private boolean changed = false;


	/**
	 * Formats the input to E.164 first, so the contact lookup and the stored number use one
	 * format; the new entry is inserted at the top of the list.
	 */
	private void addException( String entry )
	{
		String tmpNumber = new PhoneNumberFormatter().formatToE164( entry );
		String name = ContactsLoadTask.getContactsMap().get( tmpNumber );
		// With no contact name, the entry becomes "number%number", for example
		// "+15550100%+15550100".
		if ( name == null || name.isEmpty() )
		{
			name = tmpNumber;
		}
		listAdapter.insert( name + "%" + tmpNumber, 0 );
		listAdapter.notifyDataSetChanged();
		autoCompleteInput.setText( "" );
		Toast.makeText( this, R.string.exceptions_list_added, Toast.LENGTH_SHORT ).show();
		changed = true;
		interstitialAd.showAdIfReady();
	}


	private void setupAutoComplete()
	{
		autoCompleteInput = ( AutoCompleteTextView ) findViewById( R.id.exceptions_auto_complete );
		autoCompleteAdapter = new ExceptionAutoCompleteAdapter( this, R.layout.autocomplete_item, ContactsLoadTask.getContactNames() );
		autoCompleteInput.setAdapter( autoCompleteAdapter );
		autoCompleteInput.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
			{
				String selected = ( String ) parent.getItemAtPosition( position );
				// Suggestions are "name%number", and only the part after the first % goes into the
				// field, so "Name%+15550100" becomes "+15550100".
				autoCompleteInput.setText( selected.split( "%" )[1] );
			}
		} );
	}


	private void setupListView()
	{
		exceptionsListView = ( ListView ) findViewById( R.id.exceptions_list_view );

		listAdapter = new ExceptionListAdapter( this, R.layout.exception_list_item, entries );
		exceptionsListView.setAdapter( listAdapter );
		exceptionsListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
			{
				// The click only records the entry; acRemove acts on it later.
				selectedEntry = ( String ) parent.getItemAtPosition( position );
			}
		} );
	}


	/**
	 * Saves only the store that matches isBlacklist; the other store is never created in this
	 * activity.
	 */
	private void saveChanges()
	{
		if ( changed )
		{
			if ( isBlacklist )
				blacklistStore.save();
			else
				whitelistStore.save();
			changed = false;
			Toast.makeText( this, R.string.exceptions_list_saved, Toast.LENGTH_SHORT ).show();
			interstitialAd.showAdIfReady();
		}
	}


	/**
	 * Takes a View so it can serve as a click handler; an empty field is ignored.
	 */
	public void acAdd( View view )
	{
		final String entry = autoCompleteInput.getText().toString();
		if ( entry == null || entry.isEmpty() )
			return;

		// Valid numbers are added at once; other input is added only if the user confirms in the
		// dialog, and choosing no selects the text so it can be retyped.
		if ( new PhoneNumberFormatter().isValidNumber( entry ) )
			addException( entry );
		else
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder( this );
			alert.setTitle( R.string.exceptions_autocomplete_validation_title );
			alert.setMessage( R.string.exceptions_autocomplete_validation_message );
			alert.setPositiveButton( R.string.string_yes, new DialogInterface.OnClickListener()
			{

				public void onClick( DialogInterface dialog, int whichButton )
				{
					addException( entry );
					interstitialAd.showAdIfReady();
				}
			} );

			alert.setNegativeButton( R.string.string_no, new DialogInterface.OnClickListener()
			{

				public void onClick( DialogInterface dialog, int whichButton )
				{
					autoCompleteInput.selectAll();
				}
			} );
			alert.create().show();
		}
	}


	public void acClear( View view )
	{
		autoCompleteInput.setText( "" );
	}


	public void acRemove( View view )
	{
		// Removes only an entry that is still selected and present, so a stale or empty selection
		// does nothing.
		if ( listAdapter.getCount() > 0 && selectedEntry != null && !selectedEntry.isEmpty() && entries.contains( selectedEntry ) )
		{
			listAdapter.remove( selectedEntry );
			exceptionsListView.clearChoices();
			listAdapter.notifyDataSetChanged();
			// Clearing the selection means a second click does not try to remove the same entry
			// again.
			selectedEntry = "";
			Toast.makeText( this, R.string.exceptions_list_deleted, Toast.LENGTH_SHORT ).show();
			changed = true;
			interstitialAd.showAdIfReady();
		}
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_exceptions );

		isBlacklist = getIntent().getExtras().getBoolean( "IS_BLACKLIST" );
		Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );

		if ( isBlacklist )
		{
			toolbar.setTitle( R.string.app_name );
			toolbar.setSubtitle( R.string.string_blacklist );
			blacklistStore = new BlacklistStore( this );
			entries = blacklistStore.getBlacklist();
		}
		else
		{
			toolbar.setTitle( R.string.app_name );
			toolbar.setSubtitle( R.string.string_whitelist );
			whitelistStore = new WhitelistStore( this );
			entries = whitelistStore.getWhitelist();
		}

		setSupportActionBar( toolbar );
		if ( getSupportActionBar() != null )
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		AdView mAdView = ( AdView ) findViewById( R.id.exceptions_adView );
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd( adRequest );

		interstitialAd = new InterstitialAdManager( this, R.string.main_interstitial_ad_unit_id );
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_exceptions, menu );
		return true;
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_item_exceptions_save:
				saveChanges();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}


	/**
	 * Saving here keeps unsaved edits when the user leaves the screen without using the save menu
	 * item.
	 */
	@Override
	protected void onPause()
	{
		saveChanges();
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Both views are rebuilt on every resume, so contact names loaded since the last visit
		// show up as suggestions.
		setupAutoComplete();
		setupListView();
	}
}
