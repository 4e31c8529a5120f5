#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/dependency on the class path (compile
# ones in target/classes, test ones in target/test-classes), then links the app's resources and
# the libraries' with Debian's aapt: target/resources.ap_ for Robolectric, and the libraries' R
# classes in target/generated-sources/aapt (the app's own R.java is hand-written).
set -euo pipefail
t=target; gen=$t/generated-sources/aapt; work=$t/aar
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" $t/classes $t/test-classes
res=(); packages=()
for scope in compile test; do
  [ "$scope" = compile ] && out=$t/classes || out=$t/test-classes
  for aar in $t/dependency/$scope/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ "$scope" = compile ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      # aapt 1 knows the API 29 framework only: drop or replace what came later.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e '/android:lStar/d' -e 's/@android:color\/system_[a-z_0-9]+/#ff808080/g' \
        -e 's/<id name="([^"]*)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
      res+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$gen" -F $t/resources.ap_
rm "$gen"/com/wu/campuslogin/android/R.java
