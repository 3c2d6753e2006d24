echo "hello from $(basename "$0")"
