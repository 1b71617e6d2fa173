#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, after
# dependency:build-classpath wrote target/aars-main.txt and target/aars-test.txt.
# 1. Unpacks each AAR to target/aars/<name>/ and its classes.jar + libs/*.jar into
#    target/classes (AARs only the tests use: into target/test-classes).
# 2. Rewrites what Debian's aapt v1 rejects in the AARs' res/.
# 3. One aapt run: R sources (app package, com.lanrinex.tyusbsdk, each AAR package) into
#    target/generated-sources/r and the binary resources target/resources.ap_.
# 4. Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
T=target
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main_aars=$(read_list "$T/aars-main.txt")
test_aars=$(read_list "$T/aars-test.txt")

unpack() { # aar, classes dir
    local dir="$T/aars/$(basename "$1" .aar)" jar
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2/module-info.class"
}

res_args=() packages=(com.lanrinex.tyusbsdk)
for aar in $main_aars; do
    unpack "$aar" "$T/classes"
    dir="$T/aars/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] || continue
    rm -rf "$dir"/res/*-v3?                       # API 30+ folders (dynamic colours), unused
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
        s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g;
        s#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g;
        s#<dimen name="([^"]*)">(-?[0-9.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $test_aars; do
    grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" -S "$RES" "${res_args[@]}" \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lanrinex.zhimai
EOF
