var GAMES = [{ id: "jungle-777", title: "Jungle 777" }];
