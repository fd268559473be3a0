#!/usr/bin/env bash
# Run by Maven before compiling: puts the libraries' classes (AARs included) on the class path,
# compiles the resources and assets with Debian's aapt into target/app.apk with the R classes,
# and points Robolectric at them.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
for f in $t/libs/*; do
    d=$t/aar/$(basename "$f")
    case $f in
        *.jar) unzip -qo "$f" -d $t/classes ;;
        *.aar) unzip -qo "$f" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ ! -f "$j" ] || unzip -qo "$j" -d $t/classes
            done
            if [ -d "$d/res" ]; then
                # aapt v1 knows neither the <id name=""/> shorthand nor android:lStar (API 31).
                find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
                    -e '/<attr name="android:lStar"\/>/d' {} +
                res+=(-S "$d/res")
                packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
            fi ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/app.apk -J $t/generated-sources/r --extra-packages "$packages"
# src/main/java holds the app's own R.
rm $t/generated-sources/r/net/prisara/lannevik/R.java
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which aapt left out above.
find $t/generated-sources/r -name R.java -exec perl -0pi -e '
    s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
    s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1 . ($2 + 1)/ge;
    s/(\n *)(public static final int ColorStateListItem_alpha)/$1public static final int ColorStateListItem_android_lStar = 2;$1$2/' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=net.prisara.lannevik
END
