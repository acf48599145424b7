/*
 * Empty class with no members, so it holds no state and no behaviour.
 */
package com.tangosol.coherence.transaction.internal;

class RecoveryManager$1
{


}
