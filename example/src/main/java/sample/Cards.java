/*
 * Two empty @Preview functions, each with a name and a size, sit beside an unannotated helper that
 * preview discovery passes over.
 */
package sample;

import androidx.compose.ui.tooling.preview.Preview;

public class Cards {
    @Preview(name = "Greeting", widthDp = 320, heightDp = 120)
    public static void greeting() {
    }

    @Preview(name = "Avatar", widthDp = 96, heightDp = 96)
    public static void avatar() {
    }

    public static void helper() {
    }
}
