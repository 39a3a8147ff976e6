/*
 * Shows the stored notes in a list and lets the user search, sort, open the editor, and swipe
 * notes away with an undo. It also hosts a settings dialog for password reset, fingerprint unlock,
 * text size, backup and ad removal. The notes list is one object shared by reference with
 * NotesAdapter and the NoteSorter calls, so reloads refill it in place instead of replacing it.
 * The static NoteDatabase.locked flag is set on pause, stop and destroy, cleared when a started
 * activity returns a result, and read in onStart to send the user to PasswordActivity. Flags for
 * text size, fingerprint use and ad removal live in the "sec_notes" preferences.
 */
package com.renrerix.notespassowrd;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.renrerix.notespassowrd.data.NoteDatabase;
import com.renrerix.notespassowrd.data.NoteSorter;
import com.renrerix.notespassowrd.data.NotesAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.rate.dialog.RateDialog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.KeyGenerator;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Bound to the adapter in onCreate; swipe handling reads its adapter back from here.
     */
    RecyclerView recyclerView;
    FloatingActionButton fab;
    /**
     * Same list instance handed to NotesAdapter; swipe, undo, sort and reload all mutate it
     * directly.
     */
    List<Note> notes;
    NoteDatabase noteRepository;
    NotesAdapter noteAdapter;
    SharedPreferences prefs;
    InterstitialAd interstitialAd;
    SearchView searchView;
    RelativeLayout mainView;
    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    /**
     * Filled only by createFingerprintKey.
     */
    KeyStore keyStore;
    BillingClient billingClient;
    /**
     * Boxed Booleans: billingReady gates the remove-ads controls in settings, and searchFocused
     * tells onActivityResult whether to re-run the current query.
     */
    Boolean billingReady = false, searchFocused = false;
    /**
     * billingReady only becomes true on an OK setup response and drops back to false on
     * disconnect.
     */
    BillingClientStateListener purchaseListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            billingReady = false;
        }

        @Override
        public void onBillingSetupFinished(int responseCode) {
            if (responseCode==BillingClient.BillingResponse.OK) {
                billingReady=true;
            }
        }
    };
    /**
     * Set by the snackbar's undo action and read when the snackbar closes; one flag serves the
     * most recent swipe, and each new swipe resets it.
     */
    boolean undone=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        MobileAds.initialize(this, "");
        prefs = getSharedPreferences("sec_notes", MODE_PRIVATE);
        // getInt returns 0 when the key is missing, so the first run stores the default size of
        // 18.
        if (prefs.getInt("text_size", 0)==0)
        prefs.edit().putInt("text_size", 18).apply();
        // Both managers stay null below API 23; the settings code checks the SDK version before
        // touching them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        }
        mainView =(RelativeLayout) findViewById(R.id.main_view);
        // Purchase results go to onPurchasesUpdated; connection state goes to purchaseListener.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(purchaseListener);

        interstitialAd =new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // The interstitial is shown only from onBackPressed, so closing it leads straight to the
        // exit confirmation.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.exit_text)).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On API 16+ finishAffinity closes every activity in this task,
                                // not just this one.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                    finishAffinity();
                                else finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Instantiate repository and fields
        noteRepository = new NoteDatabase(this);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);


        // Loaded once here; onActivityResult refills the same list later.
        notes = noteRepository.getAllNotes();
        Log.d("Size of row", ""+notes.size());

        noteAdapter = new NotesAdapter(this, notes);
        // Runs after the adapter exists because the sorters reorder both the list and the adapter.
        applySavedSort();

        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
        // Reverse layout shows the list in reverse adapter order, so the last entry of notes sits
        // nearest the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this,
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.setAdapter(noteAdapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TextActivity.class);
                // Cleared before opening the editor; request code 1 is matched in onActivityResult
                // to reload the list.
                NoteDatabase.authenticated = false;
                startActivityForResult(intent, 1);

            }
        });

        setupSwipeToDelete();
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        // A purchased ad removal collapses the banner to 1 pixel instead of loading it; the
        // interstitial is then never requested either.
        if (prefs.getBoolean("remove_ads", false)) mAdView.getLayoutParams().height = 1;
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            requestAd();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setMessage(R.string.dialogMessage)
                .setPositiveButton(R.string.yes, null)
                .setNeutralButton(R.string.later, null)
                .setNegativeButton(R.string.no, null);

        final RateDialog rateDialog = new RateDialog(this);
        rateDialog.setDialogBuilder(builder).setThreshold(7L).show();

        SharedPreferences sortPrefs = getSharedPreferences(NoteSorter.sharedSortPrefs, MODE_PRIVATE);
        // The sort warning task runs on each launch until warningMessageKey is stored as true in
        // the sort preferences.
        if (!sortPrefs.getBoolean(NoteSorter.warningMessageKey, false))
            new NoteSorter.ShowWarningTask(this).execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        final MenuItem menuItem = menu.findItem(R.id.search);
        searchView = (SearchView) menuItem.getActionView();
        // The FAB is hidden while the search box has focus, and searchFocused records that state.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isfocused) {
                if (isfocused){
                    //Hide FAB while the search view has focus
                    searchFocused = true;
                    fab.hide();
                }
                else {
                    searchFocused = false;
                    fab.show();
                }

            }
        });
        // Submit and each keystroke both go through the adapter's Filter; returning false keeps
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                noteAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                noteAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // Locking on destroy makes the next start of this activity go through the password screen.
        NoteDatabase.locked=true;
        super.onDestroy();
    }

    private void setupSwipeToDelete() {
        //Swipe left to delete a note
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable deleteIcon;
            Drawable background;
            int iconMargin;
            boolean initialized;

            // Built lazily on the first draw, after the activity's resources are available; the
            // white filter tints the clear icon over the red background.
            private void initDrawables() {
                background = new ColorDrawable(Color.RED);
                deleteIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_clear);
                deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                iconMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
                initialized = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag is disabled, so a move never succeeds.
                return false;
            }

            // The note leaves the list here, but the database row is deleted only when the undo
            // snackbar closes without undo.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();

                NotesAdapter adapter = (NotesAdapter) recyclerView.getAdapter();

                // The note object is captured before removal so the undo action can put it back at
                // the same position.
                showUndoDelete(notes.get(position), position, adapter);
                notes.remove(position);
                adapter.notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their positions match the shortened
                // list.
                adapter.notifyItemRangeChanged(position, notes.size());

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // An adapter position of -1 means the holder is no longer bound, so nothing is
                // drawn for it.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }

                if (!initialized) {
                    initDrawables();
                }
                // dX is negative for a left swipe, so the red area runs from right + dX to the
                // right edge; a row ending at 1080 with dX = -300 paints 780 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = deleteIcon.getIntrinsicWidth();
                int intrinsicHeight = deleteIcon.getIntrinsicWidth();

                int deleteIconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
                int deleteIconRight = itemView.getRight() - iconMargin;
                // Centers the icon vertically: a 200-pixel row with a 48-pixel icon puts its top
                // 76 pixels below the row's top.
                int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int deleteIconBottom = deleteIconTop + intrinsicHeight;

                deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                deleteIcon.draw(c);

                // Called after painting so the default handler draws the translated row over the
                // background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    /**
     * Loads the interstitial used by onBackPressed; only called when ads have not been removed.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        if (responseCode==BillingClient.BillingResponse.OK &&list!=null) {
            for (Purchase purchase : list) {
                Log.d("Purchase: ", purchase.getOrderId()+" and sku is "+purchase.getSku());
                if (purchase.getSku().equals("remove_ads_inapp")) {
                    prefs.edit().putBoolean("remove_ads", true).apply();
                    if (prefs.getBoolean("remove_ads", false))
                    Toast.makeText(this, R.string.purc_ads,  Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Offers undo for a swiped note and performs the real delete when the snackbar goes away.
     */
    void showUndoDelete(final Note note, final int position, final NotesAdapter adapter) {
        final Snackbar snackbar = Snackbar.make(mainView, R.string.deleted,
                Snackbar.LENGTH_SHORT);
        undone = false;
        // Undo puts the same note object back at its old index and rebinds the rows after it.
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undone=true;
                notes.add(position, note);
                adapter.notifyItemInserted(position);
                adapter.notifyItemRangeChanged(position, notes.size());
            }
        });
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // This is the only place a swiped note leaves the database, and it is keyed by its
                // id. An undo before the snackbar closes sets undone, which skips the
                // delete.
                if (!undone) noteRepository.deleteNote(note.getId());
                super.onDismissed(snackbar, event);
            }
        });
        snackbar.show();
    }

    /**
     * Creates an AES key in the Android keystore under PasswordActivity.keyAlias, for CBC with
     * PKCS7 padding, usable only after user authentication.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createFingerprintKey() {

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // A missing AES provider shows a toast and then stops with a RuntimeException.
            Toast.makeText(this,"Error while trying to add application key"
                    , Toast.LENGTH_LONG).show();
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // The Android keystore has to be loaded, with a null parameter, before keys are
            // generated in it.
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder(PasswordActivity.keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Builds the settings dialog on each open; every control writes its preference as soon as
        // it changes.
        if (id == R.id.menu_setting) {
            android.support.v7.app.AlertDialog.Builder dialog=new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
            final View view=getLayoutInflater().inflate(R.layout.setting_dialog, null, false);
            AppCompatButton reset =(AppCompatButton) view.findViewById(R.id.reset_password);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = getSharedPreferences("sec_notes", MODE_PRIVATE);
                    // Overwrites the stored password with a fixed string, then opens
                    // PasswordActivity as a launcher main intent.
                    prefs.edit().putString("password", "nununull").apply();
                    Intent intent = new Intent(MainActivity.this, PasswordActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);

                }
            });

            final LinearLayout removeAds = (LinearLayout) view.findViewById(R.id.ll_remove_ads);

            AppCompatButton backup = (AppCompatButton) view.findViewById(R.id.backup_restore);

            AppCompatSpinner spinner = (AppCompatSpinner) view.findViewById(R.id.spinner_text_size);

            // The SDK check runs first, so fingerprintManager is only used when it was set in
            // onCreate, and only when sensor hardware exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && fingerprintManager.isHardwareDetected()) {
                LinearLayout fingerprint = (LinearLayout) view.findViewById(R.id.fingerprint_layout);
                fingerprint.setVisibility(View.VISIBLE);
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_fingerprint);
                SharedPreferences prefs = getSharedPreferences("sec_notes", MODE_PRIVATE);
                // The checkbox starts from the saved Fingerprint flag.
                if (prefs.getBoolean("Fingerprint", false))
                    checkBox.setChecked(true);
                else checkBox.setChecked(false);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Enabling goes through three checks in order: permission, enrolled
                        // fingerprints, then a secure lock screen. The first that fails unchecks
                        // the box, and that re-enters this listener with false, which stores the
                        // flag as false.
                        if (isChecked) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                checkBox.setChecked(false);
                                // The box stays unchecked while the permission request is pending;
                                // the user has to tick it again after granting.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.USE_FINGERPRINT}, 777);
                            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                                ((TextView) view.findViewById(R.id.text_error_nofinger)).setVisibility(View.VISIBLE);
                                checkBox.setChecked(false);
                            } else if (!keyguardManager.isKeyguardSecure()) {
                                ((TextView) view.findViewById(R.id.text_error_lock)).setVisibility(View.VISIBLE);
                                checkBox.setChecked(false);
                            } else {
                                // Only after all three checks pass is the key generated and the
                                // flag stored as true.
                                createFingerprintKey();
                                prefs.edit().putBoolean("Fingerprint", true).apply();
                            }
                        } else
                            prefs.edit().putBoolean("Fingerprint", false).apply();

                    }
                });

            }

            // Stored sizes map to spinner positions as 14→0, 18→1, 22→2 and 26→3; any other value
            // leaves the spinner's selection unchanged.
            int textSize = prefs.getInt("text_size", 18);

            switch (textSize) {
                case 14:
                    spinner.setSelection(0); break;
                case 18:
                    spinner.setSelection(1); break;
                case 22:
                    spinner.setSelection(2); break;
                case 26:
                    spinner.setSelection(3); break;
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Inverse of the mapping above, so 22 shown at position 2 is written back as
                    // 22.
                    switch (position) {
                        case 0:
                            prefs.edit().putInt("text_size",  14).apply();
                            break;
                        case 1:
                            prefs.edit().putInt("text_size",  18).apply();
                            break;
                        case 2:
                            prefs.edit().putInt("text_size",  22).apply();
                            break;
                        case 3:
                            prefs.edit().putInt("text_size",  26).apply();
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            Log.d("Billing connected", billingReady.toString());
            // The ad-removal section is hidden once bought, or while the billing connection is not
            // ready.
            if (prefs.getBoolean("remove_ads",false) || !billingReady) removeAds.setVisibility(View.GONE);
            else {
                AppCompatButton removeAdsButton = (AppCompatButton) view.findViewById(R.id.remove_ads_button);
                removeAdsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                                .setSku("remove_ads_inapp")
                                .setType("inapp");
                        // The outcome of this flow arrives in onPurchasesUpdated.
                        billingClient.launchBillingFlow(MainActivity.this, flowParams.build());

                    }
                });
                AppCompatButton restoreRemoveAds = (AppCompatButton) view.findViewById(R.id.remove_ads_restore);
                restoreRemoveAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the query progress view until the purchase-history callback hides
                        // it again.
                        view.findViewById(R.id.removeAdsQuery).setVisibility(View.VISIBLE);
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                                new PurchaseHistoryResponseListener() {
                                    @Override
                                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> list) {
                                        view.findViewById(R.id.removeAdsQuery).setVisibility(View.GONE);

                                        // The same SKU match as onPurchasesUpdated restores the
                                        // flag from past purchases.
                                        if (responseCode == BillingClient.BillingResponse.OK && list != null) {
                                            for (Purchase purchase : list) {
                                                if (purchase.getSku().equals("remove_ads_inapp")) {
                                                    prefs.edit().putBoolean("remove_ads", true).apply();
                                                    if (prefs.getBoolean("remove_ads", false))
                                                        Toast.makeText(MainActivity.this, R.string.purc_ads,  Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                });
            }

            dialog.setView(view);
            dialog.setPositiveButton(R.string.close, null);
            dialog.setTitle(R.string.setting);
            final android.support.v7.app.AlertDialog alertDialog =dialog.create();
            alertDialog.show();
            // Attached after create because the handler needs the dialog to dismiss it; this
            // activity is then finished.
            backup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(MainActivity.this, BackupActivity.class);
                    startActivity(intent);
                    alertDialog.dismiss();
                    finish();

                }
            });

            return true;
        }
        else if (id==R.id.menu_sort){
            // The popup anchors to the sort item's view in the action bar.
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu_sort));
            popup.inflate(R.menu.popup_sort_menu);

            SharedPreferences sortPrefs = getSharedPreferences(NoteSorter.sharedSortPrefs, MODE_PRIVATE);
            // Ticks the saved sort choice, or the date option when none has been saved.
            int sortId = sortPrefs.getInt(NoteSorter.sortTypeKey, R.id.sort_date);

            popup.getMenu().findItem(sortId).setChecked(true);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.sort_date:
                            NoteSorter.sortByDate(MainActivity.this, notes, noteAdapter);
                            break;
                        case R.id.sort_title:
                            NoteSorter.sortByTitle(MainActivity.this, notes, noteAdapter);
                            break;
                        case R.id.sort_color:
                            NoteSorter.sortByColor(MainActivity.this, notes, noteAdapter);
                            break;
                    }
                    item.setChecked(!item.isChecked());
                    return true;
                }
            });

            popup.show();

            return true;

        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onBackPressed() {
        // Without ad removal, back shows a loaded interstitial, whose close handler then asks to
        // exit; if no ad is loaded, the whole task closes.
        if (!prefs.getBoolean("remove_ads", false)) {
            if (interstitialAd.isLoaded()) interstitialAd.show();
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) finishAffinity();
            else finish();
        }
        else finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any pause, stop or destroy sets locked, so coming back to this screen first opens the
        // password screen as a launcher main intent.
        if (NoteDatabase.locked) {
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        NoteDatabase.locked = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        NoteDatabase.locked = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the lock for every returned result, before the request code is checked.
        NoteDatabase.locked = false;
        if (requestCode==1){
            // A cancelled editor leaves the list and its order as they were.
            if (resultCode!= RESULT_OK) return;
            // Refilled in place so the adapter and sorters keep the same list reference.
            notes.clear();
            notes.addAll(noteRepository.getAllNotes());
            noteAdapter.updateNotes(notes);
        }
        else if (requestCode==2){
            if (resultCode!= RESULT_OK) return;
            notes.clear();
            notes.addAll(noteRepository.getAllNotes());
            int position=data.getIntExtra("position_back", -1);
            noteAdapter.updateNotes(notes);
            // Re-submits the current query so the filter applies to the reloaded list.
            if (searchFocused)
            searchView.setQuery(searchView.getQuery(), true);
        }
        else return;

        applySavedSort();
    }

    void applySavedSort(){
        SharedPreferences prefs = getSharedPreferences(NoteSorter.sharedSortPrefs, MODE_PRIVATE);
        int sortType = prefs.getInt(NoteSorter.sortTypeKey, -1);
        // -1 means no sort was ever chosen, so the repository order is kept.
        if (sortType==-1) return;
        switch (sortType){
            case R.id.sort_date:
                NoteSorter.sortByDate(MainActivity.this, notes, noteAdapter);
                break;
            case R.id.sort_title:
                NoteSorter.sortByTitle(MainActivity.this, notes, noteAdapter);
                break;
            case R.id.sort_color:
                NoteSorter.sortByColor(MainActivity.this, notes, noteAdapter);
                break;
        }
    }

}
