package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

/**
 * A screen whose drawer rows come from a recycler adapter.
 */
public interface RecyclerAdapterPresenter {

    /**
     * Builds the drawer's rows and binds their adapter.
     */
    void loadDrawerRecyclerView();
}
