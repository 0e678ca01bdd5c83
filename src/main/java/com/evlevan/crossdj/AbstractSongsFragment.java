/*
 * A base list screen for browsing songs: a subclass supplies the layout, list view, data and
 * content URI, and this class adds search, sorting, a loading spinner and a batch tempo analysis.
 * Search text and sort choices restart the loader identified by loaderId, and onLoadFinished
 * passes the result to changeData. The sort column and direction are stored in default shared
 * preferences and read back in onCreate. Analysis runs on a worker thread that queries the current
 * list, hands one track at a time to the engine, and waits on its own monitor until analysisDone
 * wakes it. A dialog shows progress; dismissing it cancels the run.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CustomSelectorListView;

public abstract class AbstractSongsFragment<D, V> extends ListFragment implements LoaderManager.LoaderCallbacks<D>, SearchView.OnQueryTextListener, CrossFragmentInterface {

    /**
     * One click listener shared by the column button, the direction button and the analysis
     * button, dispatching on view id.
     */
    private class SongsButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sortByColumnButton:
                    if (!mHasSortOrderOptions) {
                        Log.w("SongsFragment", "Cannot trigger a sort with a layout without sort options.");
                        return;
                    }
                    // The x offset equals minus the button's screen x, so the popup's left edge
                    // sits at the screen's left edge; a button at x=120 gives an offset of -120.
                    int[] position = new int[2];
                    sortByColumnButton.getLocationOnScreen(position);
                    sortOrderPopupWindow.showAsDropDown(sortByColumnButton, -position[0], 0);
                    break;
                case R.id.sortByOrderButton:
                    if (!mHasSortOrderOptions) {
                        Log.w("SongsFragment", "Cannot trigger a sort with a layout without sort options.");
                        return;
                    }

                    // The selected state means ascending: the button toggles, and the new
                    // direction string replaces the old one inside orderBy, so "title ASC" becomes
                    // "title DESC" before the loader restarts with it.
                    v.setSelected(!v.isSelected());

                    String previousOrder = currentSortOrientationOrder;
                    currentSortOrientationOrder = v.isSelected() ? "ASC" : "DESC";
                    orderBy = orderBy.replace(previousOrder, currentSortOrientationOrder);
                    saveOrientationOrder(currentSortOrientationOrder);

                    getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                    break;

                case R.id.buttonAnalysis:
                    handleAnalysisButton();
                    break;
            }
        }
    }

    /**
     * Id used for every restartLoader call here; a subclass with several lists can change it.
     */
    protected int loaderId = 0;
    protected String mTitle = "Songs";
    protected String mSubtitle = "";
    protected CrossButton sortByColumnButton = null;
    protected CrossButton sortOrderButton = null;
    /**
     * Either "ASC" or "DESC"; it is appended to the column name in orderBy and swapped in place by
     * the direction button.
     */
    protected String currentSortOrientationOrder;
    private PopupWindow sortOrderPopupWindow = null;
    protected V mAdapter;
    /**
     * Filled while the object is being constructed, by calling the overridable getSortColumns;
     * orderBy starts as the bare first column and gets its direction only in onCreate when sort
     * options are on.
     */
    protected String[] sortColumns = getSortColumns();
    protected int currentSortColumnIndex = 0;
    protected String orderBy = sortColumns[currentSortColumnIndex];
    protected String[] presentableSortColumnsNames = null;
    private Thread analysisThread = null;
    private Dialog analysisDialog = null;
    protected Handler mainThreadHandler = new Handler();
    private boolean canceledByUser = false;
    /**
     * Set by the worker at its start and by analysisDone on status 0, and read by the worker after
     * its loop to decide whether to dismiss the dialog itself.
     */
    private volatile boolean analysisCanceled = false;
    /**
     * Non-null only while a track waits for a deck's own analysis; analysisProgression shows it
     * together with waitingTrackPosition.
     */
    private String waitingTrackName = null;
    private int waitingTrackPosition = 0;
    private int totalSongsToAnalyze = 0;
    /**
     * Id of the track handed to the engine, written by the worker before each analyseTrack and
     * used by analysisDone to store the tempo on the matching row; -1 before any track.
     */
    private long currentTrackAnalysed = -1;
    private SearchView mSearchView = null;
    protected String currentFilter = null;
    protected ViewGroup mListContainer = null;
    protected ViewGroup mProgressContainer = null;
    protected TextView mEmptyTextView = null;
    /**
     * Tracks what setListShown last applied, so repeated calls with the same value do nothing.
     */
    protected boolean mListShown = true;
    protected Bundle dataToSave;
    protected boolean cursorIsLoading = false;
    /**
     * These three flags decide which controls onCreateView builds and which handlers respond, so a
     * subclass must set them before onCreate and onCreateView run.
     */
    boolean mHasAnalysisOptions = true;
    boolean mHasSortOrderOptions = true;
    boolean mHasSearchOptions = true;

    protected SongsButtonClick onSongsButtonClickListener = new SongsButtonClick();


    @Override
    public void onDestroyView() {
        // The containers belong to the view being destroyed; clearing them makes later
        // setListShown calls no-ops, and mListShown returns to its starting value for the next
        // view.
        mListShown = true;
        mProgressContainer = null;
        mListContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sort that the handlers saved is read back, so the list opens in that order.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentSortOrientationOrder = prefs.getString("sort_orientation_order", "ASC");
        // When sort options are off, orderBy stays the bare column from the field initializer with
        // no direction.
        if (mHasSortOrderOptions) {
            currentSortColumnIndex = prefs.getInt("sort_column_index", 0);
            orderBy = sortColumns[currentSortColumnIndex] + " " + currentSortOrientationOrder;
        }
    }

    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    @Override
    public void setArguments(Bundle args) {
        // The given arguments are ignored.
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {

        // Nothing happens without both containers or when the requested state is already shown.
        // The two animation resources swap roles between showing and hiding, so the incoming and
        // outgoing panels always get opposite animations.
        if (mProgressContainer != null && mListContainer != null) {
            if (mListShown != shown) {
                mListShown = shown;
                if (shown) {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                com.facebook.ads.R.layout.abc_action_bar_up_container));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                com.facebook.ads.R.layout.abc_action_bar_title_item));
                    } else {
                        // Without animation, clearing pending ones keeps a running animation from
                        // overriding the visibility change.
                        mProgressContainer.clearAnimation();
                        mListContainer.clearAnimation();
                    }
                    mProgressContainer.setVisibility(View.GONE);
                    mListContainer.setVisibility(View.VISIBLE);
                } else {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                com.facebook.ads.R.layout.abc_action_bar_title_item));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                com.facebook.ads.R.layout.abc_action_bar_up_container));
                    } else {
                        mProgressContainer.clearAnimation();
                        mListContainer.clearAnimation();
                    }
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mListContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a CollectionActivity host receives this fragment's title and subtitle; other hosts
        // are left alone.
        if (getActivity() instanceof CollectionActivity) {
            ((CollectionActivity) getActivity()).setTitlesFromFragment(
                    mTitle, mSubtitle, this);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The analyser callbacks were registered with this fragment as receiver, so they are
        // removed before it goes away.
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.ANALYSER, this);
        if (analysisDialog != null) {
            // This locks the worker thread object, the monitor the worker waits on, so the flag
            // cannot change between the worker's cancel check and its wait. The listener is gone,
            // so no "end" callback wakes the worker; it is woken here and stops on the flag.
            synchronized (analysisThread) {
                canceledByUser = true;
                analysisDialog.cancel();
                analysisThread.notify();
            }
        }
    }


    @Override
    public Loader<D> onCreateLoader(int id, Bundle args) {
        // Marks a query in progress, which blocks starting an analysis, and switches to the
        // progress panel without animation until onLoadFinished.
        cursorIsLoading = true;
        setListShownNoAnimation(false);

        return null;
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        // A null result clears the loading state and shows the list but keeps whatever data the
        // adapter already has.
        cursorIsLoading = false;
        setListShown(true);

        if (data != null) {

            changeData(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The subclass layout must contain the ids looked up below, plus the search view, sort
        // buttons and analysis button for each option that is enabled.
        View view = createMainView(inflater);

        if (savedInstanceState != null) {
            // The bundle kept under "fragmentState" stays in dataToSave for subclasses even though
            // setArguments ignores it.
            dataToSave = savedInstanceState.getBundle("fragmentState");
            if (dataToSave != null) {
                setArguments(dataToSave);
            }
        }

        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);

        mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);

        mListContainer = (ViewGroup) view.findViewById(R.id.listContainer);

        // The list is built after the containers are found so that the subclass can use them.
        constructListView(view, inflater);

        if (mHasSearchOptions) {
            constructSearchOptions(view);
        }

        if (mHasSortOrderOptions) {
            constructSortOptions(view, inflater);
        }

        if (mHasAnalysisOptions) {
            constructAnalysisOptions(view);
        }

        return view;
    }

    protected void constructSearchOptions(final View mainView) {
        mSearchView = (SearchView) mainView.findViewById(R.id.songsSearch);
        // Every text change goes to onQueryTextChange, which restarts the loader with the new
        // filter.
        mSearchView.setOnQueryTextListener(this);
    }

    protected void constructSortOptions(final View view, LayoutInflater inflater) {
        sortByColumnButton = (CrossButton) view.findViewById(R.id.sortByColumnButton);
        sortByColumnButton.setTextColor(Color.WHITE);
        sortByColumnButton.setOnClickListener(onSongsButtonClickListener);
        sortOrderButton = (CrossButton) view.findViewById(R.id.sortByOrderButton);
        sortOrderButton.setOnClickListener(onSongsButtonClickListener);

        // The arrow images are rebuilt from each new size, so they scale with the button. The
        // arrow box is 24dp by 12dp, centered horizontally and centered in the height minus 16dp;
        // with density 2, w=100 and h=80, the usable height is 48 and the box spans left 26, top
        // 12, right 74, bottom 36. The selected state shows the up arrow, the unselected state the
        // down arrow.
        sortOrderButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                float density = getResources().getDisplayMetrics().density;
                float heightForUp = h - (16 * density);
                Rect boundsArrowUp = new Rect((int) (w - 24 * density) / 2, (int) (heightForUp - 12 * density) / 2, (int) (w + 24 * density) / 2, (int) (heightForUp + 12 * density) / 2);
                ArrowDrawable arrowDrawableUp = new ArrowDrawable(boundsArrowUp, Color.WHITE, ArrowDrawable.Orientation.top);
                ArrowDrawable arrowDrawableDown = new ArrowDrawable(boundsArrowUp, Color.WHITE, ArrowDrawable.Orientation.bottom);
                StateListDrawable sld = new StateListDrawable();
                sld.addState(new int[]{android.R.attr.state_selected}, arrowDrawableUp);
                sld.addState(new int[]{-android.R.attr.state_selected}, arrowDrawableDown);
                sortOrderButton.setImageDrawable(sld);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });


        // This must come before the label is set, since it fills presentableSortColumnsNames.
        initializeSortOrderMenu(inflater);
        sortByColumnButton.setTextToDisplay(presentableSortColumnsNames[currentSortColumnIndex]);
        // Putting the button in the direction read from preferences makes its arrow match orderBy
        // from the start.
        sortOrderButton.setSelected("ASC".equals(currentSortOrientationOrder));
    }

    protected void initializeSortOrderMenu(LayoutInflater inflater) {
        // The display names and sortColumns are both indexed by the list position, so the two
        // arrays need the same length and order.
        presentableSortColumnsNames = getPresentableSortColumnsNames();

        ListView sortChoice;
        RelativeLayout menuView;
        try {
            menuView = (RelativeLayout) inflater.inflate(R.layout.menu_sort_view, null);
            sortChoice = (ListView) menuView.findViewById(R.id.sortChoice);
        } catch (Exception e) {
            e.printStackTrace();
            menuView = new RelativeLayout(getActivity());
            sortChoice = new ListView(getActivity());
            sortChoice.setId(R.id.sortChoice);
            menuView.addView(sortChoice);
        }
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(getActivity(), R.layout.centered_list, R.id.itemName,
                presentableSortColumnsNames);
        sortChoice.setAdapter(menuAdapter);
        // The popup is created focusable, so it takes touch and key input while open; the
        // interceptor below closes it on a touch outside its bounds.
        sortOrderPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        sortOrderPopupWindow.setTouchable(true);
        sortOrderPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_sort_bg));

        sortOrderPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean actionWasTaken = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    sortOrderPopupWindow.dismiss();
                    actionWasTaken = true;
                }
                return actionWasTaken;
            }
        });

        sortChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sortCategory = (String) parent.getItemAtPosition(position);
                // The tapped position picks the database column, the current direction is
                // appended, and the index is saved so onCreate restores it next time.
                orderBy = sortColumns[position] + " " + currentSortOrientationOrder;
                sortByColumnButton.setTextToDisplay(sortCategory);
                saveSortColumnIndex(position);
                getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                sortOrderPopupWindow.dismiss();
            }
        });
    }

    protected String[] getPresentableSortColumnsNames() {
        return getResources().getStringArray(R.array.sortCategories);
    }

    /**
     * Default single sort column; subclasses that offer more must keep it aligned with
     * getPresentableSortColumnsNames.
     */
    protected String[] getSortColumns() {
        return new String[]{"title"};
    }

    protected void saveSortColumnIndex(int position) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("sort_column_index", position);
        // commit writes synchronously, so the value is on disk before the loader restarts.
        edit.commit();
    }

    protected void saveOrientationOrder(String result) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("sort_orientation_order", result);
        edit.commit();
    }

    protected void constructAnalysisOptions(View view) {

        final CrossButton buttonAnalysis = (CrossButton) view.findViewById(R.id.buttonAnalysis);
        buttonAnalysis.setOnClickListener(onSongsButtonClickListener);
        // The icon is scaled to 40% of the button height and placed in a left padding widened to
        // fit it. With h=100, a 50x50 icon and padding 10: scale 40, factor 0.8, icon width 40,
        // offset -50, new left padding 60. The matrix scales by 0.8 and moves (-50, 30), drawing
        // the icon at x 10, inside the widened padding, and vertically centered.
        buttonAnalysis.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float scale = h * 0.4f;

                Drawable symbol = buttonAnalysis.getDrawable();
                float scaleFactor = scale / symbol.getIntrinsicHeight();
                float rightSymbolWidth = scaleFactor * symbol.getIntrinsicWidth();
                float leftSymbolOffset = -buttonAnalysis.getPaddingLeft() - rightSymbolWidth;
                int desiredWidth = (int) (buttonAnalysis.getPaddingLeft() * 2 + rightSymbolWidth);
                buttonAnalysis.setPadding(desiredWidth, buttonAnalysis.getPaddingTop(), buttonAnalysis.getPaddingRight(), buttonAnalysis.getPaddingBottom());

                Matrix scaleAndTranslate = new Matrix();

                scaleAndTranslate.setScale(scaleFactor, scaleFactor);
                scaleAndTranslate.postTranslate(leftSymbolOffset, (h - scale) / 2);
                buttonAnalysis.setImageMatrix(scaleAndTranslate);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });
    }

    protected void handleAnalysisButton() {

        generateAnalysisDialogAndThread();
    }

    protected final void generateAnalysisDialogAndThread() {

        // A launch is refused while the list query runs, since the analysis re-queries the same
        // URI.
        if (checkAnalysisCanBeLaunched()) {
            analysisDialog = new Dialog(getActivity());
            analysisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            analysisDialog.setContentView(R.layout.analysis_window);
            // Only the cancel button or a dismiss can end the dialog; a touch outside is ignored.
            analysisDialog.setCanceledOnTouchOutside(false);
            final ProgressBar globalBar = (ProgressBar) analysisDialog.findViewById(R.id.analysisGlobalProgressBar);
            final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.id.analysisTrackName);
            final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.id.analysisTrackCount);
            Button cancelAnalysis = (Button) analysisDialog.findViewById(R.id.buttonCancelAnalysis);

            cancelAnalysis.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.buttonCancelAnalysis) {
                        // Setting the flag under the worker's monitor means the worker sees it at
                        // its next check; Dialog.cancel also triggers the dismiss listener below.
                        synchronized (analysisThread) {
                            canceledByUser = true;
                            analysisDialog.cancel();
                        }
                    }
                }
            });

            analysisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every way the dialog closes runs this: the run is marked cancelled, the
                    // engine is told to stop, and the list reloads to pick up new tempo values,
                    // but only if the fragment is still attached.
                    canceledByUser = true;
                    CrossDJApplication.cross.cancelAnalysis(2);
                    if (isAdded())
                        getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                }
            });

            // Inside this anonymous Thread, "this" is the thread object itself, the same object as
            // analysisThread, so its synchronized block and wait share a monitor with the cancel
            // handlers and analysisDone.
            analysisThread = new Thread() {
                @Override
                public void run() {
                    analysisCanceled = false;
                    canceledByUser = false;
                    Uri uriToLoad = getCurrentListUri();
                    String[] projection = getAnalysisProjection();
                    String filter = getAnalysisFilter();
                    String[] filterArgs = getAnalysisFilterArgs();
                    String sortOrder = getAnalysisSortOrder();
                    // A null projection, filter, arguments or sort order from the getters means
                    // all columns, all rows and the provider's default order.
                    Cursor analysisCursor = getActivity().getContentResolver().query(
                            uriToLoad,
                            projection,
                            filter,
                            filterArgs,
                            sortOrder
                    );
                    if (analysisCursor == null) {
                        Log.w("Analysis Thread", "Cursor from DB is null");
                    } else {
                        if (analysisCursor.moveToFirst()) {
                            totalSongsToAnalyze = analysisCursor.getCount();
                            int progressStatus = 0;
                            // The bar's maximum counts every row, but only rows with a positive
                            // duration advance it; with 10 rows of which 2 have zero duration, the
                            // run ends at 8/10.
                            globalBar.setMax(totalSongsToAnalyze);
                            int titleColumn = getTitleColumnIndex();
                            int trackIdColumn = getTrackIdColumnIndex();
                            int dataColumn = getDataColumnIndex();
                            int durationColumn = getDurationColumnIndex();
                            do {
                                final long trackDuration = analysisCursor.getLong(durationColumn);// track duration
                                if (trackDuration > 0) {// track duration > 0
                                    ++progressStatus;
                                    final int pStatus = progressStatus;
                                    final String trackName = analysisCursor.getString(titleColumn);
                                    // Stored before the engine starts so analysisDone stores the
                                    // tempo on this track's row.
                                    currentTrackAnalysed = analysisCursor.getLong(trackIdColumn);

                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A deck state of 1 means a deck is running its own analysis
                                            if (CrossDJApplication.deckStateFlags[0] != 1 &&
                                                    CrossDJApplication.deckStateFlags[1] != 1) {
                                                waitingTrackName = null;
                                                analysisTrackName.setText("Currently Analysing : \n" + trackName);
                                                analysisTrackCount.setText("Total Progress : \n" + pStatus + "/" + totalSongsToAnalyze + " tracks");

                                            } else {
                                                // analysisProgression shows this stored name and
                                                // position on the first progress callback and then
                                                // clears the name.
                                                waitingTrackName = trackName;
                                                waitingTrackPosition = pStatus;
                                                analysisTrackCount.setText("An analysis is currently running in a deck...We are waiting for its completion.");
                                                analysisTrackName.setText("Currently Analysing : wait");

                                            }
                                        }
                                    });

                                    // Checking the cancel flag, starting the engine and waiting
                                    // all happen while holding the monitor, so a notify from
                                    // analysisDone or onDestroy cannot arrive between the check
                                    // and the wait.
                                    synchronized (this) {
                                        if (canceledByUser) {
                                            break;
                                        }
                                        // The listeners tie engine events to methods by name and
                                        // JNI signature: "position" calls
                                        // analysisProgression(double), "end" calls
                                        // analysisDone(int).
                                        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "position", "SongsFragment", "analysisProgression", "(D)V", AbstractSongsFragment.this);
                                        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "end", "SongsFragment", "analysisDone", "(I)V", AbstractSongsFragment.this);
                                        // The file path from the data column and the track id as a
                                        // string identify the track to the engine.
                                        CrossDJApplication.cross.analyseTrack(analysisCursor.getString(dataColumn), String.valueOf(analysisCursor.getLong(trackIdColumn)));
                                        try {
                                            // Blocks until analysisDone, with any status but 2, or
                                            // onDestroy calls notify.
                                            wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // An interrupt also ends the run after the current track.
                                    if (isInterrupted()) {
                                        break;
                                    }
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            globalBar.setProgress(pStatus);
                                        }
                                    });
                                }
                            } while (
                                    !canceledByUser && analysisCursor.moveToNext()
                            );
                        }
                        analysisCursor.close();
                        // When the engine reported a cancel the dialog is not dismissed from here;
                        // when the run completes normally, dismissing it here triggers the dismiss
                        // listener, which reloads the list.
                        if (!analysisCanceled) {
                            analysisDialog.dismiss();
                        }
                    }
                }
            };

            analysisDialog.show();
            analysisThread.start();
        }
    }

    /**
     * Called by the engine through the "position" listener with progress as a fraction; 0.37
     * becomes 37 on the per-track bar. UI changes are posted to the main thread.
     */
    public void analysisProgression(double value) {
        final int pos = (int) (value * 100.0);
        final ProgressBar analysisProgressBar = (ProgressBar) analysisDialog.findViewById(R.id.analysisTrackProgressBar);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                analysisProgressBar.setProgress(pos);
                if (waitingTrackName != null) {
                    final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.id.analysisTrackName);
                    final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.id.analysisTrackCount);
                    analysisTrackName.setText("Currently Analyzing : \n" + waitingTrackName);
                    analysisTrackCount.setText("Total Progress : \n" + waitingTrackPosition + "/" + totalSongsToAnalyze + " tracks");
                    waitingTrackName = null;
                }
            }
        });
    }

    public void analysisDone(int status) {
        // 2: ignored, 0: analysis canceled, 1: analysis succeeded
        if (status != 2) {
            synchronized (analysisThread) {
                if (status == 0) {
                    analysisCanceled = true;
                } else if (status == 1) {
                    // On success the engine's tempo is written to the bpm column of the row whose
                    // track_id matches currentTrackAnalysed; zero rows updated is only logged.
                    ContentValues values = new ContentValues();
                    float currentBpm = CrossDJApplication.cross.getAnalysedBpm();

                    ContentResolver resolver = getActivity().getContentResolver();
                    values.put("bpm", currentBpm);
                    int updated = resolver.update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = " + currentTrackAnalysed, null);
                    if (updated <= 0) {
                        Log.w("Analysis", "BPM not inserted for track Id : " + currentTrackAnalysed);
                    }
                }
                analysisThread.notify();
            }
        }
    }

    /**
     * Defaults for the analysis query; subclasses override them to fit getCurrentListUri.
     */
    protected String[] getAnalysisProjection() {
        return null;
    }

    protected String getAnalysisFilter() {
        return null;
    }

    protected String[] getAnalysisFilterArgs() {
        return null;
    }

    protected String getAnalysisSortOrder() {
        return null;
    }

    /**
     * These default indices expect the projection in the order title, track id, file path,
     * duration.
     */
    protected int getTitleColumnIndex() {
        return 0;
    }

    protected int getTrackIdColumnIndex() {
        return 1;
    }

    protected int getDataColumnIndex() {
        return 2;
    }

    protected int getDurationColumnIndex() {
        return 3;
    }

    /**
     * cursorIsLoading is true from onCreateLoader until onLoadFinished.
     */
    protected boolean checkAnalysisCanBeLaunched() {
        return !cursorIsLoading;
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        if (!mHasSearchOptions) {
            return false;
        }
        // Update the search filter, and restart the loader to do a new query
        // with this filter.
        // Don't do anything if the filter hasn't actually changed.
        if ((currentFilter == null && TextUtils.isEmpty(newText)) ||
                (currentFilter == newText)) {
            return false;
        }
        currentFilter = !TextUtils.isEmpty(newText) ? newText : null;
        getLoaderManager().restartLoader(loaderId, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!mHasSearchOptions) {
            return false;
        }
        // The query was already applied by onQueryTextChange, so submitting only removes focus
        // from the search field; true marks the event as handled.
        mSearchView.clearFocus();
        return true;
    }

    /**
     * Receives each non-null loader result.
     */
    protected abstract void changeData(D data);

    /**
     * Source queried by the analysis worker for the tracks to analyse.
     */
    protected abstract Uri getCurrentListUri();

    protected abstract View createMainView(LayoutInflater inflater);

    protected abstract void constructListView(View view, LayoutInflater inflater);

    @Override
    public void performNavigation(int gamepadInput) {
        // A zero input, a hidden list or a missing view does nothing; a positive value moves the
        // selection one way and a negative value the other, only on a CustomSelectorListView.
        if (mListShown && getView() != null && gamepadInput != 0) {
            ListView lv = getListView();
            if (lv instanceof CustomSelectorListView) {
                ((CustomSelectorListView) lv).moveControlledSelection(gamepadInput > 0);
            }
        }
    }
}
