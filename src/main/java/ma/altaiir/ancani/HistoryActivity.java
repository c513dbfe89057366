/*
 * Shows the blocked-call history that AncaniService writes to the "ma.altaiir.ancani.history"
 * preferences. Opening the screen loads the entries into a list and resets the count of new
 * blocked calls. The clear menu item empties both the list and the whole preferences file.
 */
package ma.altaiir.ancani;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;

import ma.altaiir.ancani.tools.HistoryListAdapter;
import ma.altaiir.ancani.tools.InterstitialAdManager;

public class HistoryActivity extends AppCompatActivity
{

	private ListView historyListView;
	private HistoryListAdapter historyAdapter;
	private InterstitialAdManager interstitialAd;


	private void loadHistory()
	{
		SharedPreferences prefs = getSharedPreferences( "ma.altaiir.ancani.history", MODE_PRIVATE );

		// The entries come from a set, so they arrive in no defined order; each one is
		// "number%timestamp" as the service stored it.
		ArrayList< String > blockedNumbers = new ArrayList< String >
			( prefs.getStringSet( "HISTORY_BLOCKED_NUMBERS", new HashSet< String >() ) );

		SharedPreferences.Editor editor = prefs.edit();
		// Opening the screen counts as having seen every blocked call, so only the new counter
		// goes back to 0.
		editor.putInt( "HISTORY_NEW_BLOCKED", 0 );
		editor.apply();

		historyListView = ( ListView ) findViewById( R.id.history_list_view );

		historyAdapter = new HistoryListAdapter( this, R.layout.history_list_item, blockedNumbers );
		historyListView.setAdapter( historyAdapter );
	}


	private void clearHistory()
	{
		historyAdapter.clear();
		historyAdapter.notifyDataSetChanged();

		SharedPreferences prefs = getSharedPreferences( "ma.altaiir.ancani.history", MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		// This clears every key in the history file, including the total counter, not just the
		// entry list.
		editor.clear();
		editor.apply();

		Toast.makeText( this, getString( R.string.history_cleared ), Toast.LENGTH_SHORT ).show();
		// The ad is shown only after the clear is done and confirmed to the user.
		interstitialAd.showAdIfReady();
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_history );

		Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
		toolbar.setTitle( R.string.app_name );
		toolbar.setSubtitle( R.string.history_title );

		setSupportActionBar( toolbar );
		if ( getSupportActionBar() != null )
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		AdView mAdView = ( AdView ) findViewById( R.id.history_adView );
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd( adRequest );

		interstitialAd = new InterstitialAdManager( this, R.string.main_interstitial_ad_unit_id );

		loadHistory();
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_history, menu );
		return true;
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_item_history_clear:
				clearHistory();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

}
