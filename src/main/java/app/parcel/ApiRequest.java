package app.parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Holds a list of APIs and an optional executor.
 */
public final class ApiRequest {

    public final List apis;
    public final Executor executor;

    /**
     * Create an API request.
     *
     * @param apis
     *         the APIs; must not be null or empty
     * @param listener
     *         must not be null when an executor is set
     * @param executor
     *         the listener executor, may be null
     * @param disableExecutor
     *         unused
     * @param requestOptions
     *         unused
     */
    public ApiRequest(List apis, ApiListener listener, Executor executor, boolean disableExecutor,
        RequestOptions requestOptions) {
        // Order matters: the null check runs before isEmpty is called on the list.
        Preconditions.checkNotNull(apis, "APIs must not be null.");
        Preconditions.checkArgument(!apis.isEmpty(), "APIs must not be empty.");
        if (executor != null) {
            Preconditions.checkNotNull(listener, "Listener must not be null when listener executor is set.");
        }
        // The list is stored as given, not copied, so a Builder's list stays shared with the
        // request it built.
        this.apis = apis;
        this.executor = executor;
    }

    /**
     * Returns builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public List getApis() {
        return apis;
    }

    /**
     * Always returns {@code null}.
     *
     * @return {@code null}
     */
    public ApiListener getListener() {
        return null;
    }

    /**
     * Returns the listener {@link Executor}.
     *
     * @return the listener {@link Executor}, may be null.
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Builder to create an {@link ApiRequest}.
     */
    public static class Builder {

        /**
         * The APIs are added in call order, and that order is kept in the built request.
         */
        public final List apis = new ArrayList();
        public Executor executor;

        /**
         * Adds the {@code api}.
         *
         * @param api
         *         the API to add
         *
         * @return Builder self
         */
        public Builder addApi(OptionalModuleApi api) {
            apis.add(api);
            return this;
        }

        /**
         * Returns a new {@link ApiRequest} with the added APIs.
         */
        public ApiRequest build() {
            // No listener is passed here, so executor must stay null or the constructor's listener
            // check applies.
            return new ApiRequest(apis, null, executor, true, null);
        }
    }
}
