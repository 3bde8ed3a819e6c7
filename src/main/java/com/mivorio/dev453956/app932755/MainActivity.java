/*
 * Lists the section class names from R.array.activity_000_classes as tappable items, each labelled
 * with what ActivityStateResolver.resolve returns for its position. Tapping an item starts the
 * activity it names. Class names are relative to the app's package name.
 */
package com.mivorio.dev453956.app932755;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the sections of R.array.activity_000_classes by their titles and opens the
 * one tapped. A section's Up comes back here.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return classNames.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // inflated row.
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(ActivityStateResolver.resolve(MainActivity.this, position));
                // The listener is set again on every bind because holders are recycled across
                // positions, and position is captured for this bind only.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The array entry is appended to getPackageName(), so an entry
                        // "Podcast36081" starts "<package>.Podcast36081". An entry naming no
                        // declared activity makes startActivity throw ActivityNotFoundException.
                        startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + classNames[position]));
                    }
                });
            }
        });
    }
}
