/*
 * Plain in-process listener for one LocationResult, with no Binder transport.
 */
package com.telvevex.supercanteen.common.gis.domain;

public interface LocationCallback {

    public void onLocationResult( LocationResult result );
}
