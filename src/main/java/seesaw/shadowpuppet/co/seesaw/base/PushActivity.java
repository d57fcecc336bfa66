package seesaw.shadowpuppet.co.seesaw.base;

/**
 * A screen pushed onto the one before it: it slides in with the push animation.
 */
public abstract class PushActivity extends BaseActivity {

    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }
}
