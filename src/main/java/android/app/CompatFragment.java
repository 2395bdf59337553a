/*
 * Fragment base whose performSaveInstanceState only calls onSaveInstanceState with the bundle.
 */
package android.app;

import android.os.Bundle;

public class CompatFragment extends Fragment{
    void performSaveInstanceState(Bundle outState) {
        onSaveInstanceState(outState);
    }
}
