package app.parcel;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;

/**
 * Client that takes API requests.
 */
public interface ApiClient {

    /**
     * Takes an {@link ApiRequest} and returns a task.
     *
     * @param apiRequest
     *         the request
     */
    Task execute(ApiRequest apiRequest);


    /**
     * Takes several APIs and returns a single task.
     *
     * @param apis
     *         the APIs
     */
    Task executeAll(OptionalModuleApi... apis);
}
