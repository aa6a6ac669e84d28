#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: unpacks the AARs that
# maven-dependency-plugin copied to target/aar, makes R and target/resources.ap_ with aapt 1,
# and writes BuildConfig. Arguments: the version name and the API base URL.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf $t/aar/unpacked "$gen"
mkdir -p $t/aar/unpacked "$gen/com/caldenex/securebrowser" $t/classes $t/test-classes

res_args=()
packages=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    # AARs that only the tests use (androidx.test:monitor, that Robolectric brings) go to test-classes.
    out=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$out" = $t/classes ] && [ -d "$dir/res" ]; then
        # aapt 1 rejects the short form <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Debian's framework-res.apk lacks android:lStar and aapt 1 can't read android-all 15's
# resources.arsc: android-all 12's framework resources, stored, stand in as -I.
if [ ! -f $t/aar/framework.zip ]; then
    unzip -qo $t/aar/framework.jar AndroidManifest.xml resources.arsc -d $t/aar/framework
    (cd $t/aar/framework && jar c0Mf ../framework.zip AndroidManifest.xml resources.arsc)
fi

aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I $t/aar/framework.zip -F $t/resources.ap_

cat > "$gen/com/caldenex/securebrowser/BuildConfig.java" <<JAVA
package com.caldenex.securebrowser;

public final class BuildConfig {
    public static final String VERSION_NAME = "$1";
    public static final String API_BASE_URL = "$2";
}
JAVA
