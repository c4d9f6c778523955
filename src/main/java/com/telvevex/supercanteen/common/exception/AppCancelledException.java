/*
 * A checked IOException subtype with no added state; code catching IOException also catches it.
 */
package com.telvevex.supercanteen.common.exception;

import java.io.IOException;

public class AppCancelledException extends IOException
{
    public AppCancelledException()
    {
        super();
    }

    public AppCancelledException( String str )
    {
        super( str );
    }
}
