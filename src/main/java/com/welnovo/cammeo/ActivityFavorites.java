/*
 * Lists the user's saved favorites from the shared userResponse, followed by an add entry, and
 * opens ActivityEditFavorite for the tapped row. ShowFavorites rebuilds the list on create. It
 * rebuilds again whenever the editor returns RESULT_OK, which the editor sends only after it has
 * replaced userResponse.favorites.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.AppClasses.FavoritesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityFavorites extends AppCompatActivity {
    private GlobalApplicationClass globalApplicationClass;
    private FavoritesAdapter favoritesAdapter;
    private ListView lvFavorites;
    /**
     * Backs the adapter. Positions from the click listener index into it, and the add entry is
     * always the last element.
     */
    private List<FavoriteItem> favs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        lvFavorites = (ListView) findViewById(R.id.lvFavorites);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        lvFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i >= 0) {
                    Intent intent = new Intent(ActivityFavorites.this, ActivityEditFavorite.class);
                    // Forwards this activity's own countries_groups_id extra, so the editor's
                    // autocomplete gets the same value.
                    intent.putExtra("countries_groups_id", getIntent().getIntExtra("countries_groups_id", 0));
                    // if edit
                    if (favs.get(i).action == 0) {
                        intent.putExtra("action", 1);
                        intent.putExtra("favorite_item", favs.get(i).ToJSON().toString());
                    } else {
                        // add new favorite, no item passed
                        intent.putExtra("action", 1);
                    }
                    // onActivityResult checks for the same request code.
                    startActivityForResult(intent, getResources().getInteger(R.integer.INTENT_REQUEST_FAVORITES_EDIT));
                }
            }
        });
        ShowFavorites();
    }

    private void ShowFavorites() {
        favs.clear();
        favs.addAll(globalApplicationClass.userResponse.favorites);
        // A placeholder row with id -1 and type "ADD", appended after the real favorites on every
        // rebuild.
        favs.add(new FavoriteItem().Create(-1, "ADD", getString(R.string.add_new_favorite),
                "", getString(R.string.find_your_location_faster), 0.0, 0.0, 1));
        // Each rebuild creates a new adapter instead of notifying the old one.
        favoritesAdapter = new FavoritesAdapter(ActivityFavorites.this, R.layout.lv_item_favorite, favs);
        lvFavorites.setAdapter(favoritesAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits, or results with any other request code, leave the list untouched.
        if (resultCode == RESULT_OK && requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_FAVORITES_EDIT)) {
            ShowFavorites();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
