/*
 * Chooses which JsonNavigator the city picker shows, based on a state. The choices are the
 * preloaded city tree, a loading row, search results, a search-error row or a nearest-cities list.
 * Event methods move between states, and every list call (type, entry, select, backstep, top,
 * path) goes to the navigator that getJsonList picks for the current state. The preloaded
 * navigator keeps its drill-down position while other states are shown.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ListNavigator {
    enum state {
        tPreloadedList,
        tLoading,
        tNearestList,
        tSearchList,
        tSearchError
    }

    private Context mCtx;
    private JSONObject mNearestStationInfo;
    private state mState;
    private JsonNavigator mLoadingList;
    private JsonNavigator mErrorList;
    private JsonNavigator mSelection;
    private JsonNavigator mSearchList;
    private JsonNavigator mNearestList = null;

    ListNavigator(Context ctx) {
        mCtx = ctx;

        mNearestStationInfo = null;

        mState = state.tPreloadedList;

        mSelection = JsonNavigator.create(CityList.getJSON(ctx));

        mLoadingList = JsonNavigator.createLoadingEntryList(ctx.getString(R.string.loading_city));

        mErrorList = JsonNavigator.createSingleEntryList(ctx.getString(R.string.autoloc_title_error));
    }

    public void showNearestCities( JsonNavigator nearestList )
    {
        mState = state.tNearestList;
        mNearestList = nearestList;
    }

    public void onCitySearchEvent( boolean bStart )
    {
        mState = (bStart ? state.tLoading : state.tPreloadedList);
    }

    public void showCitySearchResult( JSONArray jsonRes )
    {
        // results are only taken while a search is loading; late or repeated calls are ignored

        if (mState == state.tLoading && mState != state.tSearchList && mState != state.tSearchError) {
            // An empty result array is replaced by a single info row built from the
            // autoloc_no_entries string.
            if (jsonRes.length() == 0) {
                mSearchList = JsonNavigator.createSingleEntryList(mCtx.getString(R.string.autoloc_no_entries));
            } else {
                mSearchList = JsonNavigator.create(jsonRes);
            }

            mState = state.tSearchList;
        } else {
            XLog.nope();
        }
    }

    public void onCitySearchError()
    {
        // Moves to the error state only from tLoading. Otherwise the event is just logged.
        if (mState == state.tLoading && mState != state.tSearchList && mState != state.tSearchError) {
            mState = state.tSearchError;
        } else {
            XLog.nope();
        }
    }

    /**
     * Keeps the first element as the nearest station shown at the root of the preloaded list. An
     * empty or unreadable array clears it to null.
     */
    public void showNearestCityInfo( JSONArray theArray )
    {
        try {
            mNearestStationInfo = theArray.getJSONObject(0);
        }
        catch (Exception e) {
            mNearestStationInfo = null;
        }
    }

    public boolean isNearestStationList() {
        return (mState == state.tNearestList);
    }

    /**
     * Error, search, nearest and loading states each map to their own navigator, and
     * tPreloadedList falls through to mSelection.
     */
    private JsonNavigator getJsonList() {
        return ((mState == state.tSearchError) ? mErrorList
            : ((mState == state.tSearchList) ? mSearchList
                : ((mState == state.tNearestList) ? mNearestList
                    : ((mState == state.tLoading) ? mLoadingList
                        : mSelection))));
    }

    CityRecord.entryType getListEntryType( int id ) {
        return getJsonList().getType(id);
    }

    String getEntry( long id, String key ) {
        return getJsonList().get(id, key);
    }

    boolean selectEntry( int id ) {
        return getJsonList().select(id);
    }

    boolean backstep() {
        boolean success;

        // Leaving search, error or loading returns to the preloaded tree at the level where it was
        // left. In the other states the current navigator steps up one level, and it returns false
        // at its root.
        if ((mState == state.tSearchList) || (mState == state.tSearchError) || (mState == state.tLoading)) {
            mState = state.tPreloadedList;
            success = true;
        } else {
            success = getJsonList().backstep();
        }

        return success;
    }

    ArrayList<CityRecord> top() {
        boolean bShowNearestItem = hasNearest();

        return getJsonList().top(mCtx, bShowNearestItem, mNearestStationInfo);
    }

    String path() {
        return getJsonList().path(mCtx);
    }

    boolean hasNearest() {
        // The autolocate row is offered only at the root of the preloaded list.
        return  (mState == state.tPreloadedList) && (mSelection.isTop());
    }

    boolean hasSearch() {
        // False inside a preloaded subfolder and in the nearest-cities list, and true in all other
        // cases, including while loading or showing results.
        return !((mState == state.tPreloadedList) && !(mSelection.isTop())) && (mState != state.tNearestList);
    }
}
