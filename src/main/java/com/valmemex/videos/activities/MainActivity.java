/*
 * Launch screen that fetches the wallpaper list on a background thread, parses it into Wallpaper
 * objects and shows one text row for each. The network call and the JSON parsing stay off the main
 * thread, and every view change is posted back through runOnUiThread. A null from parse covers
 * both a failed request and a malformed answer, and only then is connectivity checked to pick the
 * message.
 */
package com.valmemex.videos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valmemex.videos.R;
import com.valmemex.videos.models.Wallpaper;
import com.valmemex.videos.utilities.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The launcher: lists the server's wallpapers; a tap opens ActivityImageSlider on that one. */
public class MainActivity extends AppCompatActivity {
    static final String WALLPAPERS_URL = "http://wallpapers.example/api/api.php?action=wallpapers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_main);
        ListView list = findViewById(R.id.list);
        TextView message = findViewById(R.id.txt_message);
        Tools tools = new Tools(this);

        new Thread(() -> {
            ArrayList<Wallpaper> items = parse(Tools.getJSONString(WALLPAPERS_URL));
            runOnUiThread(() -> {
                // Connectivity decides between the two messages: msg_offline with no connected
                // network, msg_error otherwise.
                if (items == null) {
                    message.setText(tools.isNetworkAvailable() ? R.string.msg_error : R.string.msg_offline);
                    return;
                }
                ArrayList<String> rows = new ArrayList<>();
                for (Wallpaper w : items) {
                    // Row text such as "Sky · 1080x1920 · 0.5 MB"; the adapter holds only these
                    // strings, and items keeps the objects for the tap.
                    rows.add(w.category_name + " · " + w.resolution + " · " + w.size);
                }
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    Bundle args = new Bundle();
                    // The slider gets the whole list in a Bundle, the tapped position and the
                    // tapped item itself; ArrayList and Wallpaper being Serializable is what
                    // allows them to be put there.
                    args.putSerializable("key.ARRAY_LIST", items);
                    Intent intent = new Intent(this, ActivityImageSlider.class);
                    intent.putExtra("POSITION_ID", position);
                    intent.putExtra("key.EXTRA_OBJC", items.get(position));
                    intent.putExtra("key.BUNDLE", args);
                    startActivity(intent);
                });
            });
        }).start();
    }

    /** The wallpapers of a {"result":[...]} answer, or null when there is none to read. */
    private static ArrayList<Wallpaper> parse(String json) {
        // getJSONString returns null when the request fails, which ends up with the same null
        // result as malformed JSON.
        if (json == null) {
            return null;
        }
        try {
            // A missing "result" key or a non-array value throws JSONException, caught below.
            // Inside an item, an absent field becomes "" from optString or 0 from optInt, so it
            // never fails the parse.
            JSONArray result = new JSONObject(json).getJSONArray("result");
            ArrayList<Wallpaper> items = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject o = result.getJSONObject(i);
                Wallpaper w = new Wallpaper();
                w.image_id = o.optString("image_id");
                w.type = o.optString("type");
                w.image_upload = o.optString("image_upload");
                w.image_url = o.optString("image_url");
                w.category_name = o.optString("category_name");
                w.resolution = o.optString("resolution");
                w.size = o.optString("size");
                w.mime = o.optString("mime");
                w.tags = o.optString("tags");
                w.views = o.optInt("views");
                w.downloads = o.optInt("downloads");
                items.add(w);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
