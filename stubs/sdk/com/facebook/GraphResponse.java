// Stand-in for the Facebook SDK's GraphResponse, used because that SDK is not available here.
// The caller reads only the JSON object passed beside it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
