var version = 1;
