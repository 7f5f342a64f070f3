/*
 * Callback contract for initialisation; listeners added before it finishes are queued and called
 * later.
 */
package applog.api;

/**
 * Told once the AppLog service that holds it has finished initialisation.
 */
public interface InitListener {
    void onInitComplete();
}
