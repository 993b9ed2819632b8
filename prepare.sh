#!/bin/bash
# Build step that Maven runs before compiling (generate-sources): unpacks the classes of the AARs
# that Maven copied into target/aar, links the app's resources and the AARs' with aapt into R.java
# and a resource APK for Robolectric, and builds the native library "cp" with gcc.
# Arguments: the build directory and the JDK's home.
set -e
target=$1
jdk=$2
cd "$(dirname "$0")"

res=(-S src/main/res)
packages=""
for scope in compile test; do
	classes=$target/classes
	[ $scope = test ] && classes=$target/test-classes
	mkdir -p "$classes"
	for aar in "$target"/aar/$scope/*.aar; do
		[ -f "$aar" ] || continue
		dir=$target/aar/unpacked/$(basename "$aar" .aar)
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
		if [ $scope = compile ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
			res+=(-S "$dir/res")
			packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
		fi
	done
done

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
	-M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/app.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.zenvetec.beautifulfacefree
EOF

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
	-o "$target/native/libcp.so" src/main/c/cp.c
