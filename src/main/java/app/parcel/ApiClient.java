package app.parcel;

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
    E0.k_2 execute(ApiRequest apiRequest);


    /**
     * Takes several APIs and returns a single task.
     *
     * @param apis
     *         the APIs
     */
    E0.k_2 executeAll(k0.g_2... apis);
}
