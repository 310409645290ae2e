#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links their res/ with the app's through
# Debian's aapt (API 29 framework) into R sources and target/app.apk, and writes the
# test_config.properties that tells Robolectric where the app's resources are.
set -euo pipefail
t=target
rm -rf $t/aarx $t/generated-sources/r
mkdir -p $t/aarx $t/classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for a in $t/aar/*.aar; do
    d=$t/aarx/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    if [ -s "$d/R.txt" ]; then
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done

# aapt 1 knows API 29 and older resource syntax: drop resource folders for API 31 and later,
# give core's ColorStateListItem a local attr in place of android:lStar (so its R field still
# exists), write <id> and % dimens as <item>s, drop formats given to android: attributes, let layouts
# name ids before they are declared, and put material's macros in place of their references.
find $t/aarx -type d -regex '.*/res/[^/]*-v3[1-9][^/]*' -prune -exec rm -rf {} +
sed -i -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' \
    -e 's#<id name=#<item type="id" name=#g' -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    $t/aarx/*/res/values/values.xml
sed -i 's#"@id/#"@+id/#g' $t/aarx/*/res/layout*/*.xml
m=$t/aarx/material-*/res
perl -i -pe 'BEGIN { open F, $ARGV[0]; while (<F>) { $m{$1} = $2 if /<macro name="(\w+)">(.*)<\/macro>/ } }
    s/\@macro\/(\w+)/$m{$1}/g; $_ = "" if /<macro /' $m/values/values.xml $(grep -rl '@macro/' $m)

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/app.apk

cat > $t/classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixvevia.sleeptimer
END
