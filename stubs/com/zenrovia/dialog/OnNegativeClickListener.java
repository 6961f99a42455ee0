// Stand-in (stubs/) for the maker's dialog builder, which no registry serves.
package com.zenrovia.dialog;

import android.content.DialogInterface;
import android.view.View;

public interface OnNegativeClickListener {
    void clicked(DialogInterface dialogInterface, View view);
}
