/* Every test draws real pixels, and all share one sandbox: the native library loads in one class loader only */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.alrinor.colormeter;

import org.robolectric.annotation.GraphicsMode;
