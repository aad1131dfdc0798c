/*
 * An empty ReactActivity subclass, so all its behaviour comes from ReactActivity.
 */
package chat.rocket.reactnative;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
