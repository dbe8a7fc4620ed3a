// Stand-in for the Play services class Api of a device, which names a service a GoogleApiClient
// connects to. Here it only carries a name: the stand-in client serves every api.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }
    }
}
