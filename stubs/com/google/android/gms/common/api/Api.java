package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (play-services-base): the token that names one service
 * to add to a {@link GoogleApiClient}, such as LocationServices.API. It carries nothing here.
 */
public final class Api<O extends Api.ApiOptions> {

    /**
     * Options a service takes when it is added to a client.
     */
    public interface ApiOptions {

        /**
         * Options that may be left out.
         */
        interface NotRequiredOptions extends ApiOptions {
        }

        /**
         * A service without options.
         */
        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    /**
     * Takes nothing; the real one takes a name, builder and key.
     */
    public Api() {
    }
}
