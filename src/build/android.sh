#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar (main) and target/aar-test (tests), puts
# their classes on the class paths, runs aapt for R and the resource apk, and writes Robolectric's
# test config. Argument: the build directory (target).
set -e
cd "$1"
base=$(cd .. && pwd)
rm -rf aar-x
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=""
pkgs=""
for aar in aar/*.aar aar-test/*.aar; do
	[ -f "$aar" ] || continue
	dir=aar-x/$(basename "$aar" .aar)
	mkdir -p "$dir"
	(cd "$dir" && jar xf "../../$aar")
	case "$aar" in
		aar-test/*) out=test-classes ;;
		*) out=classes
		   [ -d "$dir/res" ] && res="$res -S $dir/res"
		   pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)" ;;
	esac
	[ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "../$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(echo "$pkgs" | cut -c2-)" \
	-J generated-sources/r -F resources.ap_
{
	echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
	echo "android_resource_apk=$(pwd)/resources.ap_"
} > test-classes/com/android/tools/test_config.properties
