package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

 /**
  * Absolute paths resolve directly. Relative paths prefer an existing internal file over an
  * existing absolute file with the same path.
  */
 final class FallbackFileResolver implements FileHandleResolver
 {
   @Override
   public final FileHandle resolve(String nativePath)
   {
     boolean isPhysical = Assets.isAbsolutePath(nativePath);
     if (isPhysical) {
         return Gdx.files.absolute(nativePath);
     } else {
         FileHandle sys = Gdx.files.internal(nativePath);
         if (sys.exists()) {
             return sys;
         } else {
             // Fall back to an absolute path; if that is missing too, return the internal handle
             FileHandle extra = Gdx.files.absolute(nativePath);
             return extra.exists() ? extra : sys;
         }
     }
     
   }
 }
